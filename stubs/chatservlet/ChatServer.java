/*
 * Stand-in for the chat web app that serves chatapplet: its chatservlet, kept in memory, and the
 * page's files under src/main/webapp/. Bound to localhost. Parameters come percent-encoded in GBK
 * and every answer is GBK text, its first line "+OK" or "-" and a reason.
 */
package chatservlet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ChatServer
{
  /**room name to its users in join order*/
  private final Map<String,List<String>> rooms=new TreeMap<>();
  private final Map<String,String> announcements=new HashMap<>();
  /**logged in user to the room it is in*/
  private final Map<String,String> where=new HashMap<>();
  /**logged in user to the lines its next poll gets*/
  private final Map<String,List<String>> queues=new HashMap<>();

  public static void main(String[] args) throws IOException
  {
    System.out.println("chatservlet at "+start(Integer.parseInt(args[0])));
  }

  /**Starts a server on the port (0 takes a free one) and returns its address*/
  public static String start(int port) throws IOException
  {
    HttpServer http=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),port),0);
    http.createContext("/",new ChatServer()::handle);
    http.start();
    return "http://localhost:"+http.getAddress().getPort()+"/";
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String path=exchange.getRequestURI().getPath();
    byte[] body;
    if(path.equals("/chatservlet")){
      Map<String,String> params=new HashMap<>();
      String query=exchange.getRequestURI().getRawQuery();
      for(String pair : (query==null ? "" : query).split("&")){
        int eq=pair.indexOf('=');
        if(eq>0)
          params.put(pair.substring(0,eq),URLDecoder.decode(pair.substring(eq+1),"GBK"));
      }
      List<String> lines=new ArrayList<>();
      lines.add("+OK");
      synchronized(this){
        answer(params,lines);
      }
      body=(String.join("\n",lines)+"\n").getBytes("GBK");
      exchange.getResponseHeaders().set("Content-Type","text/plain; charset=GBK");
    }
    else{
      Path file=Paths.get("src/main/webapp",path);
      if(!Files.isRegularFile(file)){
        exchange.sendResponseHeaders(404,-1);
        exchange.close();
        return;
      }
      body=Files.readAllBytes(file);
    }
    exchange.sendResponseHeaders(200,body.length);
    try(OutputStream out=exchange.getResponseBody()){
      out.write(body);
    }
  }

  /**Carries out one chatservlet request, adding the lines that follow "+OK" or replacing it*/
  private void answer(Map<String,String> params,List<String> lines)
  {
    String mode=String.valueOf(params.get("mode"));
    String user=params.get("user");
    String room=where.get(user);
    if(mode.equals("login")){
      if(where.containsKey(user))
        lines.set(0,"-name taken");
      else{
        queues.put(user,new ArrayList<>());
        join(params.get("room"),user);
      }
      return;
    }
    if(mode.equals("list")){
      lines.addAll(rooms.getOrDefault(params.get("room"),List.of()));
      lines.add(".");
      return;
    }
    if(room==null){
      lines.set(0,"-not logged in");
      return;
    }
    switch(mode){
    case "logout":
      leave(user,user+" left "+room);
      queues.remove(user);
      break;
    case "send":
      tell(room,user+": "+params.get("message"));
      break;
    case "poll":
      lines.addAll(queues.get(user));
      queues.get(user).clear();
      lines.add(".");
      break;
    case "roomlist":
      rooms.forEach((name,users)->{
          if(!users.isEmpty())
            lines.add("<option>"+name+"</option>");
        });
      lines.add(".");
      break;
    case "rename":
      String newname=params.get("newusername");
      if(where.containsKey(newname)){
        lines.set(0,"-name taken");
        break;
      }
      List<String> users=rooms.get(room);
      users.set(users.indexOf(user),newname);
      where.put(newname,where.remove(user));
      queues.put(newname,queues.remove(user));
      tell(room,user+" is now "+newname);
      break;
    case "jumptoroom":
      leave(user,user+" left "+room);
      join(params.get("newroom"),user);
      break;
    case "roominfo":
      queues.get(user).add(room+": "+rooms.get(room).size()+" users, announcement: "
                           +announcements.getOrDefault(room,""));
      break;
    case "getuserinfo":
      String nick=params.get("nick");
      if(where.containsKey(nick))
        queues.get(user).add(nick+" is in "+where.get(nick));
      else
        lines.set(0,"-no such user");
      break;
    case "sendAnnounce":
      announcements.put(room,params.get("announce"));
      tell(room,user+" announces: "+params.get("announce"));
      break;
    case "kicksb":
      String sb=params.get("sb");
      if(!rooms.get(room).contains(sb)){
        lines.set(0,"-no such user");
        break;
      }
      leave(sb,sb+" was kicked by "+user);
      queues.remove(sb);
      break;
    default:
      lines.set(0,"-unknown mode");
    }
  }

  private void join(String room,String user)
  {
    rooms.computeIfAbsent(room,name->new ArrayList<>()).add(user);
    where.put(user,room);
    tell(room,user+" joined "+room);
  }

  /**Takes the user out of its room and tells the room the line*/
  private void leave(String user,String line)
  {
    String room=where.remove(user);
    rooms.get(room).remove(user);
    tell(room,line);
  }

  private void tell(String room,String line)
  {
    for(String user : rooms.get(room))
      queues.get(user).add(line);
  }
}
