/*
 * Exercises chatapplet end to end against an in-memory ChatServer started once on a free localhost
 * port, opening each applet through AppletPage so it gets init() and start() before a test touches
 * it. The scripts the applet asks the page to run land on standard output, which startServer
 * redirects into one buffer shared by the whole class. seen, count and await read that buffer, so
 * each test uses its own user and room names to keep its lines apart. Applets made by open() are
 * destroyed after each test, and get queries the server directly.
 */
package community.chat;

import static org.junit.Assert.*;

import browser.AppletPage;
import chatservlet.ChatServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioSystem;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job as the page runs it: applets opened through the page stand-in on the chat server
 * stand-in, and what the page is told read from the scripts that the window stand-in prints.
 */
public class ChatappletTest
{
  /**
   * The exact line the kick test counts; it is compared whole against printed lines, so every
   * escape must match the applet's output exactly.
   */
  static final String REFUSED_POLL="javascript:showmsg('\u4ece\u670d\u52a1\u5668\u53d6\u4fe1\u606f\u51fa\u9519!\u65ad\u7ebf\u6216\u8fde\u63a5\u9519\u8bef!<BR>')";
  /**
   * Never cleared, so every count also includes lines printed by earlier tests and by poll threads
   * still running.
   */
  static final ByteArrayOutputStream window=new ByteArrayOutputStream();
  static String page;
  /**
   * JUnit makes one instance per test method, so this list holds only the current test's applets.
   */
  final List<chatapplet> opened=new ArrayList<>();

  @BeforeClass
  public static void startServer() throws Exception
  {
    page=ChatServer.start(0);
    // Autoflush makes each println reach the buffer at once, and UTF-8 matches how seen() decodes
    // it.
    System.setOut(new PrintStream(window,true,"UTF-8"));
  }

  @After
  public void closePages()
  {
    // Destroying logs each user out (see the first test), which frees its name, since names are
    // unique across all rooms.
    for(chatapplet applet : opened)
      applet.destroy();
  }

  chatapplet open(String user,String room) throws Exception
  {
    chatapplet applet=AppletPage.open(page);
    opened.add(applet);
    applet.login(user,room);
    return applet;
  }

  static String seen() throws Exception
  {
    return window.toString("UTF-8");
  }

  /**
   * Only whole printed lines equal to the argument count; a line that merely contains it does not.
   */
  static int count(String line) throws Exception
  {
    int n=0;
    for(String printed : seen().split("\n"))
      if(printed.equals(line))
        n++;
    return n;
  }

  /**waits, 20 s at most, until the line has been printed the given number of times*/
  static void await(String line,int times) throws Exception
  {
    // Checks every 100 ms and fails after 200 waits (20000 ms); because the buffer is shared,
    // times must include earlier matches, as the kick test does with refused+1.
    for(int waited=0; count(line)<times; waited+=100){
      assertTrue("waited for "+line,waited<20000);
      Thread.sleep(100);
    }
  }

  static void await(String line) throws Exception
  {
    await(line,1);
  }

  /**
   * Resolves the query against the page address, so the request goes to /chatservlet on the same
   * server, and decodes the GBK answer.
   */
  static String get(String query) throws Exception
  {
    try(InputStream in=new URL(new URL(page),query).openStream()){
      return new String(in.readAllBytes(),"GBK");
    }
  }

  @Test
  public void leavingThePageLogsOutAndComingBackLogsInAndPollsAgain() throws Exception
  {
    chatapplet ann=open("ann","life");
    chatapplet ben=open("ben","life");
    // Two copies, because ann's and ben's polls both print the join line to the same buffer.
    await("javascript:showtalk('ben joined life')",2);
    ann.stop();
    assertEquals("+OK\nben\n.\n",get("chatservlet?mode=list&room=life"));
    ann.start();
    // Coming back logs in again, so ann now follows ben in join order.
    assertEquals("+OK\nben\nann\n.\n",get("chatservlet?mode=list&room=life"));
    ben.send("welcome back");
    await("javascript:showtalk('ben: welcome back')",2);
    ann.destroy();
    assertNull(ann.pollThread);
    assertEquals("+OK\nben\n.\n",get("chatservlet?mode=list&room=life"));
    ann.login("ann","life");
    assertTrue(ann.isLoggedin());
  }

  @Test
  public void loginStartsPollingAndATakenNameIsRefused() throws Exception
  {
    chatapplet cat=open("cat","login");
    // Login status goes through showStatus, which AppletPage prints with a "status: " prefix.
    await("status: \u767b\u5f55\u6210\u529f-cat");
    await("javascript:showtalk('cat joined login')");
    // The server keeps names unique across all rooms, so a different room does not help.
    chatapplet copy=open("cat","other");
    assertFalse(copy.isLoggedin());
    await("javascript:alert('\u9519\u8bef\u767b\u5f55-name taken')");
    await("javascript:goURLOnError()");
  }

  @Test
  public void sendReachesEveryoneInTheRoomAndAnEmptyTextSendsNothing() throws Exception
  {
    chatapplet dan=open("dan","send");
    open("eve","send");
    dan.send("");
    dan.send("hello all");
    await("javascript:showtalk('dan: hello all')",2);
    // An empty send would print "dan: " in both windows, and no such line may appear.
    assertEquals(0,count("javascript:showtalk('dan: ')"));
  }

  @Test
  public void pollShowsEachQueuedLineWithChineseIntact() throws Exception
  {
    chatapplet fay=open("fay","receive");
    fay.send("\u4f60\u597d");
    fay.send("it's \"ok\"");
    await("javascript:showtalk('fay: \u4f60\u597d')");
    // The single quote and double quotes come out backslash-escaped inside the single-quoted
    // script string; each backslash is doubled in the Java literal.
    await("javascript:showtalk('fay: it\\'s \\\"ok\\\"')");
  }

  @Test
  public void pollListShowsTheUsersInServerOrderUntilTurnedOff() throws Exception
  {
    chatapplet gus=open("gus","list");
    chatapplet hal=open("hal","list");
    gus.pollList();
    // clearnick comes first, then the users in the server's join order.
    assertTrue(seen().contains("javascript:clearnick()\njavascript:addnick('gus')\njavascript:addnick('hal')\n"));
    gus.setAutoPollList(false);
    hal.destroy();
    gus.pollList();
    // With auto listing off, the second pollList prints no list, so gus was added only once.
    assertEquals(1,count("javascript:addnick('gus')"));
  }

  @Test
  public void renameTellsThePageAndATakenNameIsRefused() throws Exception
  {
    chatapplet jon=open("jon","rename");
    open("kim","rename");
    jon.rename("jay");
    await("javascript:renameaction('jay')");
    assertEquals("jay",jon.getusername());
    jon.rename("kim");
    await("javascript:showmsg('\u9519\u8bef\u6362\u540d-name taken')");
    assertEquals("jay",jon.getusername());
  }

  @Test
  public void jumpMovesPollsAndListsToTheNewRoomAndTheCurrentRoomSendsNothing() throws Exception
  {
    chatapplet lea=open("lea","hall");
    open("max","porch");
    lea.jumptoroom("hall");
    // Jumping to the room the user is already in reports no status.
    assertEquals(0,count("status: \u8df3\u8f6c\u6210\u529f\u81f3-hall"));
    lea.jumptoroom("porch");
    assertEquals("porch",lea.getroom());
    await("javascript:showtalk('lea joined porch')",2);
    lea.pollList();
    // max joined porch first, so lea comes after him.
    assertTrue(seen().contains("javascript:clearnick()\njavascript:addnick('max')\njavascript:addnick('lea')\n"));
  }

  @Test
  public void roomlistJoinsTheRoomsAndARefusalReturnsError() throws Exception
  {
    chatapplet ned=open("ned","rooms-a");
    open("oli","rooms-b");
    assertTrue(ned.roomlist().contains("<option>rooms-a</option><option>rooms-b</option>"));
    get("chatservlet?mode=logout&room=rooms-a&user=ned");
    assertEquals("error",ned.roomlist());
    await("javascript:showmsg('\u4ece\u670d\u52a1\u5668\u53d6\u623f\u95f4\u4fe1\u606f\u51fa\u9519!\u65ad\u7ebf\u6216\u8fde\u63a5\u9519\u8bef!')");
  }

  @Test
  public void roomInfoArrivesThroughThePoll() throws Exception
  {
    open("pam","info").getRoomInfo();
    // The server starts the line with the room name, which here is "info".
    await("javascript:showtalk('info: 1 users, announcement: ')");
  }

  @Test
  public void userInfoArrivesThroughThePollAndAnUnknownNickIsRefused() throws Exception
  {
    chatapplet quinn=open("quinn","whois");
    quinn.getUserInfo("quinn");
    await("javascript:showtalk('quinn is in whois')");
    quinn.getUserInfo("nobody");
    await("javascript:showmsg('\u53d6\u7528\u6237\u4fe1\u606f\u9519\u8bef-no such user')");
  }

  @Test
  public void announcementReachesEveryoneInTheRoom() throws Exception
  {
    chatapplet rex=open("rex","news");
    open("sam","news");
    rex.sendAnnounce("tea at five");
    await("javascript:showtalk('rex announces: tea at five')",2);
  }

  @Test
  public void kickedUsersNextPollIsRefusedAndEndsPolling() throws Exception
  {
    // Baseline, because earlier tests may already have printed this line.
    int refused=count(REFUSED_POLL);
    chatapplet tom=open("tom","kick");
    chatapplet uma=open("uma","kick");
    tom.kicksb("uma");
    await("javascript:showtalk('uma was kicked by tom')");
    await(REFUSED_POLL,refused+1);
    uma.pollThread.join(5000);
    assertFalse(uma.pollThread.isAlive());
  }

  @Test
  public void messageSoundIsLoadedFromThePagesFolderAtInit() throws Exception
  {
    // Not added to opened, so closePages does not destroy it, and it never logs in.
    chatapplet vic=AppletPage.open(page);
    vic.playMsgAudio();
    assertNotNull(AudioSystem.getAudioInputStream(new URL(vic.getDocumentBase(),"sound/msg.au")));
  }

  @Test
  public void gbkHelpersUndoEachOtherAndPassNullAndBlankThrough()
  {
    String text="\u804a\u5929 chat";
    String packed=chatapplet.GBToUnicode(text);
    // 9 is one char per GBK byte: two Chinese characters at two bytes each plus five for " chat".
    assertEquals(9,packed.length());
    assertEquals(text,chatapplet.UnicodeToGB(packed));
    assertNull(chatapplet.UnicodeToGB(null));
    assertEquals(" ",chatapplet.GBToUnicode(" "));
  }
}
