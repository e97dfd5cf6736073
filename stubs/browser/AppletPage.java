/*
 * Stand-in for the browser page that embeds chatapplet through the Java Plug-in. It hands the
 * applet its stub and context, starts it as the plug-in does, and then calls it the way the page's
 * controls would, one action a line from standard input (see README.md). What the page's
 * JavaScript is asked to run is printed by the netscape.javascript.JSObject stand-in.
 */
package browser;

import community.chat.chatapplet;
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class AppletPage implements AppletStub, AppletContext
{
  private final URL base;

  private AppletPage(URL base)
  {
    this.base=base;
  }

  public static void main(String[] args) throws Exception
  {
    System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out),true,"UTF-8"));
    chatapplet applet=open(args[0]);
    BufferedReader in=new BufferedReader(new InputStreamReader(System.in,"UTF-8"));
    for(String line; (line=in.readLine())!=null && !line.equals("quit"); )
      act(applet,line);
    applet.destroy();
    System.exit(0);
  }

  /**Opens the applet on a page at this address: the plug-in's init() and start()*/
  public static chatapplet open(String address) throws MalformedURLException
  {
    chatapplet applet=new chatapplet();
    applet.setStub(new AppletPage(new URL(address)));
    applet.init();
    applet.start();
    return applet;
  }

  private static void act(chatapplet applet,String line)
  {
    String[] words=line.trim().split(" ",2);
    String rest=words.length>1 ? words[1] : "";
    switch(words[0]){
    case "login":
      String[] userRoom=rest.split(" ",2);
      applet.login(userRoom[0],userRoom.length>1 ? userRoom[1] : null);
      break;
    case "send": applet.send(rest); break;
    case "rename": applet.rename(rest); break;
    case "jump": applet.jumptoroom(rest); break;
    case "roominfo": applet.getRoomInfo(); break;
    case "userinfo": applet.getUserInfo(rest); break;
    case "announce": applet.sendAnnounce(rest); break;
    case "kick": applet.kicksb(rest); break;
    case "rooms": System.out.println("rooms: "+applet.roomlist()); break;
    case "list": applet.pollList(); break;
    case "autolist": applet.setAutoPollList(rest.equals("on")); break;
    case "sound": applet.playMsgAudio(); break;
    case "who":
      System.out.println("who: "+applet.getusername()+" "+applet.getroom()+" "+applet.isLoggedin());
      break;
    case "leave": applet.stop(); break;
    case "back": applet.start(); break;
    default: System.out.println("actions: login USER ROOM, send TEXT, rename NAME, jump ROOM, roominfo,"
                                +" userinfo NICK, announce TEXT, kick NICK, rooms, list, autolist on|off,"
                                +" sound, who, leave, back, quit");
    }
  }

  // AppletStub
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return base; }
  public URL getCodeBase() { return base; }
  /**
   * Always null here, whereas the plug-in's stub returns the value of the page's matching param
   * tag.
   */
  public String getParameter(String name) { return null; }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width,int height) {}

  // AppletContext
  public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
  /**
   * Prints with a "status: " prefix instead of setting the browser's status bar, which is where
   * the tests read it.
   */
  public void showStatus(String status) { System.out.println("status: "+status); }
  public Image getImage(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
  /**
   * Does nothing, whereas a browser context would load the URL in the page.
   */
  public void showDocument(URL url) {}
  public void showDocument(URL url,String target) {}
  public void setStream(String key,InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
