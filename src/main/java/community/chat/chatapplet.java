/*
 * Runs a browser chat client as an applet that sends requests to a chatservlet resolved against
 * the applet's code base and drives the hosting page through JavaScript calls. Each action (login,
 * logout, send, rename, room jump, info, announce, kick, room list and user list) sends a request
 * with a mode parameter and reads the reply. A first line starting with "+" means success, and
 * multi-line replies end at a line holding a single ".". A daemon poll thread is created in init
 * and started on the first successful login. It fetches new messages and the user list about every
 * three seconds and pushes each line to page functions. The applet lifecycle suspends, resumes and
 * stops that thread and logs out, while username, room and the loggedin flag are shared between
 * the public request methods and the poll thread.
 */
package community.chat;

import java.applet.Applet;
import java.applet.AudioClip;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 * Holds one chat session: the current user's name and room, the servlet base URL and the poll
 * thread; public request methods and the run loop read and write the same username, room and
 * loggedin fields.
 */
public class chatapplet extends Applet implements Runnable
{
  /**
   * When true, getParameter reads JVM system properties instead of applet parameters; it starts
   * false.
   */
  boolean isStandalone = false;

  /**
   * Base for every servlet request; set to the code base in jbInit, so "chatservlet?..." resolves
   * next to the applet's classes.
   */
  URL chatURL;
  /**
   * Last connection opened by a request method; the poll thread's path through poll and pollList
   * opens its own streams and never writes this field.
   */
  URLConnection connect;


  /**
   * Volatile so the poll loop sees changes that login and logout make on other threads.
   */
  private volatile boolean loggedin = false;
  /**
   * Set only after the server accepts a login or rename, and kept after logout so start can log
   * back in with the same values.
   */
  String username;
  String room;

  /**
   * When false, pollList returns at once, so neither the poll loop nor other callers refresh the
   * user list.
   */
  boolean AutoPollList = true;


  /**
   * Created once by jbInit, started by the first successful login, suspended and resumed by stop
   * and start, and set to null by destroy.
   */
  Thread pollThread=null;
  AudioClip msgaudio=null;

  /**Get a parameter value*/
  public String getParameter(String key, String def) {
    // Standalone runs read JVM system properties; otherwise an applet parameter is used when
    // present, and def is returned for a missing key in either case.
    return isStandalone ? System.getProperty(key, def) :
      (getParameter(key) != null ? getParameter(key) : def);
  }

  /**Construct the applet*/
  public chatapplet()
  {
  }
  /**Initialize the applet*/
  public void init()
  {
    try
      {
        // Exceptions from setup are only printed, so init still goes on to load the sound clip
        // even if jbInit throws.
        jbInit();
      }
    catch(Exception e)
      {
        e.printStackTrace();
      }

    // The clip is resolved against the page's document base, not the code base used for servlet
    // requests.
    msgaudio=getAudioClip(getDocumentBase(), "sound/msg.au");
  }

  public void playMsgAudio()
  {
    // Plays the clip loaded in init, so this must not be called before init has run.
    msgaudio.play();
  }


  /**Component initialization*/
  private void jbInit() throws Exception
  {
    // Keeps a second init from creating another poll thread; the existing thread is kept whether
    // it is new, running or suspended.
    if(pollThread!=null)
      return;
    super.init();

    chatURL=getCodeBase();

    //one below the current priority, never below the minimum; computed but not applied
    int currPriority=Thread.currentThread().getPriority();

    int newPriority=(currPriority==Thread.MIN_PRIORITY)?Thread.MIN_PRIORITY:currPriority-1;
    // The thread runs this applet's run method; it is only created here, and login is what starts
    // it.
    pollThread=new Thread(this,"chatPoll");
    // As a daemon it does not keep the JVM alive once the other threads end.
    pollThread.setDaemon(true);
  }
//Get Applet information
  public String getAppletInfo()
  {
    return "Applet Information";
  }
//Get parameter info
  public String[][] getParameterInfo()
  {
    return null;
  }

  //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////


  public String getusername(){
    return username;
  }

  public String getroom(){
    return room;
  }

  /**
   * Synchronized with stop and destroy so their changes to the poll thread do not interleave.
   */
  public synchronized void start(){

    // On the first start username is still null, so nothing happens; after stop has logged out,
    // the stored username and room let this log back in.
    if(!isLoggedin() && username!=null && room!=null){
      login(username,room);//relog back in if necessary and we stored username/room
    }

    // Resume matters only for a thread that stop suspended; a thread never started is not alive
    // and is left for login to start.
    if(pollThread!=null && pollThread.isAlive()){
      pollThread.resume();
      p("Chat:starting poll");
    }
  }


  public synchronized void stop(){
    // Before the first login the thread has not been started, so isAlive is false and only the
    // message is printed.
    if(pollThread.isAlive()){
      pollThread.suspend();
      p("Chat:suspending poll");
    }
    else
      p("Chat:Dead poll thread in stop()!");

    // Logout keeps username and room, which start later uses to log back in.
    logout();
  }

  public synchronized void destroy(){
    if(pollThread!=null && pollThread.isAlive()){
      // Once the field is null, login will not start a thread and start will not resume one.
      pollThread.stop();
      pollThread=null;
      p("Chat:stopping poll");
    }
    logout();
  }

  public void run(){
    // Grows by 3 on each logged-in cycle and is never reset, so the first two cycles (t = 3, 6)
    // fetch only messages, and from the third (t = 9, 12, 15 ...) the user list is refreshed on
    // every cycle.
    int t=0;

    // Thread.interrupted reads and clears the flag; an interrupt caught during sleep is absorbed
    // by the empty catch, so the loop ends only if the flag is set when this check runs, or when
    // poll stops the thread.
    while(! Thread.interrupted() ){
      if (isLoggedin()){
        //poll for messages
        t+=3;
        if (t>=9) pollList();
        poll();
      }else{
        // While logged out, the user list is still fetched every cycle using the room kept from
        // the last login.
        pollList();
        p("Chat: not loggedin for poll");
      }
      try{
        // About three seconds between cycles, plus however long the requests take.
        Thread.sleep(3000);
      }catch(InterruptedException x){}
    }
    p("Chat: exiting run()");
  }

  // methods to issue chatservlet requests /////////////////////////////////////////////////////
  public void rename(String newusername){
    // A null name is ignored; room and username must already be set by a successful login, since
    // both go into the query.
    if(newusername==null)
      return;


    // The old name goes in user and the new one in newusername; URLEncoder.encode(String) uses the
    // platform default charset, unlike the GBK encoding of the info, announce and kick requests.
    String queryString="chatservlet?mode=rename&room="+URLEncoder.encode(room)+"&user="
      +URLEncoder.encode(username)+"&newusername="
      +URLEncoder.encode(newusername);

    p("Attemping rename as"+newusername);

    try {
      connect=new URL(chatURL,queryString).openConnection();
      // Caching is turned off both as the default for new connections and for this one, so each
      // request reaches the servlet.
      connect.setDefaultUseCaches(false);
      connect.setUseCaches(false);
      connect.setDoInput(true);
      connect.setDoOutput(false);
      connect.connect();

      p("Made connection to"+connect);
      DataInputStream in = new DataInputStream(connect.getInputStream());
      String response=in.readLine();
      in.close();
      // Only the first reply line is read, and any line starting with "+" counts as success.
      if(response.startsWith("+")){
        JSObject window = JSObject.getWindow(this);
        // The page is told first and username changes after, so an exception from the JavaScript
        // call leaves the old name in place.
        window.eval("javascript:renameaction('"+jsEscape(newusername)+"')");
        username=newusername;

        showStatus("\u6362\u540d\u6210\u529f-"+username);
        p("\u6362\u540d\u4e3a-"+username);
      }
      else{
        // Failure replies are converted from GBK bytes before display and escaped before being
        // placed in a JavaScript string.
        showStatus("\u5f02\u5e38:\u6362\u540d\u9519\u8bef"+UnicodeToGB(response));
        p("\u4e0d\u80fd\u6362\u540d\u4e3a"+newusername);
        System.err.println("\u9519\u8bef\u6362\u540d"+response);
        JSObject window = JSObject.getWindow(this);
        window.eval("javascript:showmsg('\u9519\u8bef\u6362\u540d"+jsEscape(UnicodeToGB(response))+"')");

      }
    }
    catch (MalformedURLException e) {
      System.err.println("MalformedURLException rename!");
      e.printStackTrace(System.err);
      showStatus("Error rename-"+e.getMessage());
    }
    catch (IOException e) {
      System.err.println("IOException logging in!");
      e.printStackTrace(System.err);
      showStatus("Error rename-"+e.getMessage());
      JSObject window = JSObject.getWindow(this);
      window.eval("javascript:alert('"+e.getMessage()+"')");
    }
  }




  public void jumptoroom(String newroom){
    // Jumping to the current room does nothing; room must be non-null, which holds only after a
    // login succeeds.
    if(room.equals(newroom))
      return;


    String queryString="chatservlet?mode=jumptoroom&room="+URLEncoder.encode(room)+"&user="
      +URLEncoder.encode(username)+"&newroom="
      +URLEncoder.encode(newroom);
    p("Attemping jump to room"+newroom);

    try {
      connect=new URL(chatURL,queryString).openConnection();
      connect.setDefaultUseCaches(false);
      connect.setUseCaches(false);
      connect.setDoInput(true);
      connect.setDoOutput(false);
      connect.connect();

      p("Made connection to"+connect);
      DataInputStream in = new DataInputStream(connect.getInputStream());
      String response=in.readLine();
      in.close();
      if(response.startsWith("+")){
        // room changes only on success, so after a refused jump the polls and sends keep using the
        // old room.
        room=newroom;
        showStatus("\u8df3\u8f6c\u6210\u529f\u81f3-"+newroom);
      }
      else{
        showStatus("\u5f02\u5e38:\u8df3\u8f6c\u9519\u8bef:"+UnicodeToGB(response));
        p("\u4e0d\u80fd\u8df3\u8f6c\u81f3"+newroom);
        System.err.println("\u9519\u8bef\u8df3\u8f6c"+response);
        JSObject window = JSObject.getWindow(this);
        window.eval("javascript:showmsg('\u9519\u8bef\u8df3\u8f6c"+jsEscape(UnicodeToGB(response))+"')");

      }
    }
    catch (MalformedURLException e) {
      System.err.println("MalformedURLException jump to room!");
      e.printStackTrace(System.err);
      showStatus("Error jump to room "+newroom);
    }
    catch (IOException e) {
      System.err.println("IOException logging in!");
      e.printStackTrace(System.err);
      showStatus("Error jump to room-"+e.getMessage());
    }
  }


  public void getRoomInfo(){
    // If building the query throws, it stays empty and the request goes to a URL built from the
    // code base alone.
    String queryString="";
    try{
      queryString="chatservlet?mode=roominfo&room="+URLEncoder.encode(room,"GBK")+"&user="
        +URLEncoder.encode(username,"GBK");

    }catch(Exception e){
    }


    try {
      connect=new URL(chatURL,queryString).openConnection();
      connect.setDefaultUseCaches(false);
      connect.setUseCaches(false);
      connect.setDoInput(true);
      connect.setDoOutput(false);
      connect.connect();
      DataInputStream in = new DataInputStream(connect.getInputStream());
      String response=in.readLine();
      in.close();


      // Success is silent here; only a refused request is reported, through the page's showmsg
      // function.
      if(!response.startsWith("+")){
        JSObject window = JSObject.getWindow(this);
        window.eval("javascript:showmsg('\u53d6\u8336\u5ba4\u4fe1\u606f\u9519\u8bef"+jsEscape(UnicodeToGB(response))+"')");

      }
    }
    catch (MalformedURLException e) {
      e.printStackTrace(System.err);
    }
    catch (IOException e) {
      e.printStackTrace(System.err);
    }
  }





  public void getUserInfo(String nick){
    String queryString="";
    try{
      // nick names the user being looked up, sent alongside the caller's own room and username.
      queryString="chatservlet?mode=getuserinfo&room="+URLEncoder.encode(room,"GBK")+"&user="+URLEncoder.encode(username,"GBK")+
        "&nick="+URLEncoder.encode(nick,"GBK");

    }catch(Exception e){
    }


    try {
      connect=new URL(chatURL,queryString).openConnection();
      connect.setDefaultUseCaches(false);
      connect.setUseCaches(false);
      connect.setDoInput(true);
      connect.setDoOutput(false);
      connect.connect();
      DataInputStream in = new DataInputStream(connect.getInputStream());
      String response=in.readLine();
      in.close();


      if(!response.startsWith("+")){
        JSObject window = JSObject.getWindow(this);
        window.eval("javascript:showmsg('\u53d6\u7528\u6237\u4fe1\u606f\u9519\u8bef"+jsEscape(UnicodeToGB(response))+"')");

      }
    }
    catch (MalformedURLException e) {
      e.printStackTrace(System.err);
    }
    catch (IOException e) {
      e.printStackTrace(System.err);
    }
  }


  public void sendAnnounce(String announce){
    String queryString="";
    try{
      queryString="chatservlet?mode=sendAnnounce&room="+URLEncoder.encode(room,"GBK")+"&user="
        +URLEncoder.encode(username,"GBK")+"&announce="+URLEncoder.encode(announce,"GBK");

    }catch(Exception e){
    }


    try {
      connect=new URL(chatURL,queryString).openConnection();
      connect.setDefaultUseCaches(false);
      connect.setUseCaches(false);
      connect.setDoInput(true);
      connect.setDoOutput(false);
      connect.connect();
      DataInputStream in = new DataInputStream(connect.getInputStream());
      String response=in.readLine();
      in.close();


      // A successful reply is only logged to stderr; a refusal is shown to the page as the full
      // converted reply.
      if(response.startsWith("+")){
        p(response);
      }
      else{
        JSObject window = JSObject.getWindow(this);
        window.eval("javascript:showmsg('"+jsEscape(UnicodeToGB(response))+"')");
      }
    }
    catch (MalformedURLException e) {
      e.printStackTrace(System.err);
    }
    catch (IOException e) {
      e.printStackTrace(System.err);
    }
  }


  public void kicksb(String sb){
    String queryString="";
    try{
      queryString="chatservlet?mode=kicksb&room="+URLEncoder.encode(room,"GBK")+"&user="
        +URLEncoder.encode(username,"GBK")+"&sb="+URLEncoder.encode(sb,"GBK");

    }catch(Exception e){
    }


    try {
      connect=new URL(chatURL,queryString).openConnection();
      connect.setDefaultUseCaches(false);
      connect.setUseCaches(false);
      connect.setDoInput(true);
      connect.setDoOutput(false);
      connect.connect();
      DataInputStream in = new DataInputStream(connect.getInputStream());
      String response=in.readLine();
      in.close();


      if(response.startsWith("+")){
        p(response);
      }
      else{
        JSObject window = JSObject.getWindow(this);
        window.eval("javascript:showmsg('"+jsEscape(UnicodeToGB(response))+"')");
      }
    }
    catch (MalformedURLException e) {
      e.printStackTrace(System.err);
    }
    catch (IOException e) {
      e.printStackTrace(System.err);
    }
  }

  /**
   * Purpose:called to login at the start of session
   *
   * @param user
   * @param myroom
   */
  public void login(String user,String myroom){
    // A missing user or room skips the request, which also makes start do nothing before any
    // login.
    if(user == null || myroom ==null)
      return;

    String queryString="chatservlet?mode=login&room="+URLEncoder.encode(myroom)+"&user="+URLEncoder.encode(user);
    p("Attemping login as"+user);
    try {
      connect=new URL(chatURL,queryString).openConnection();
      connect.setDefaultUseCaches(false);
      connect.setUseCaches(false);
      connect.setDoInput(true);
      connect.setDoOutput(false);
      connect.connect();
      p("Made connection to"+connect);
      DataInputStream in = new DataInputStream(connect.getInputStream());
      String response=in.readLine();
      in.close();


      // username and room are stored only after the server accepts, so a refused login leaves any
      // earlier values intact.
      if(response.startsWith("+")){
        setLoggedin(true);
        username=user;
        room=myroom;
        showStatus("\u767b\u5f55\u6210\u529f-"+username);

        p("Logged in as"+username);
        // The poll thread is started only here, on the first successful login. A Thread can be
        // started only once, so a later login (as from start() after stop()) leaves it to
        // start() to resume. After destroy, pollThread is null and no polling starts.
        if(pollThread!=null && pollThread.getState()==Thread.State.NEW)
          pollThread.start();
        p("Chat:starting polling");
      }
      else{
        showStatus("\u5f02\u5e38:\u767b\u5f55\u9519\u8bef"+UnicodeToGB(response));
        p("\u4e0d\u80fd\u767b\u5f55\u4e3a"+username);
        JSObject window = JSObject.getWindow(this);
        window.eval("javascript:alert('\u9519\u8bef\u767b\u5f55"+jsEscape(UnicodeToGB(response))+"')");
        // After alerting the reason, the page's goURLOnError handler is called.
        window.eval("javascript:goURLOnError()");
      }
    }
    catch (MalformedURLException e) {
      System.err.println("MalformedURLException logging in!");
      e.printStackTrace(System.err);

      showStatus("Error logging in");
    }
    catch (IOException e) {
      System.err.println("IOException logging in!");
      e.printStackTrace(System.err);
      showStatus("\u767b\u5f55\u9519\u8bef");
      JSObject window = JSObject.getWindow(this);
      window.eval("javascript:alert('"+e.getMessage()+"')");
    }
  }


  /**private since it is only used internally by the applet */
  private void logout(){
    // Only a logged-in session with a username is logged out, so repeated stop and destroy calls
    // send at most one logout per login.
    if ( (!isLoggedin()) || (username==null) )
      return;

    String queryString="chatservlet?mode=logout&room="+URLEncoder.encode(room)
      +"&user="+URLEncoder.encode(username);

    try {
      connect=new URL(chatURL,queryString).openConnection();
      connect.setUseCaches(false);
      connect.setDoInput(true);
      connect.setDoOutput(false);
      connect.connect();
      DataInputStream in = new DataInputStream(connect.getInputStream());
      String response=in.readLine();
      in.close();


      if(response.startsWith("+")){
        // The flag is cleared only on a "+" reply; after a refusal or an I/O error it stays true,
        // and start will not log in again.
        setLoggedin(false);
        showStatus("user"+username+"Logged out of Chat");
      }
      else{
        showStatus("error logging out"+response);
        System.err.println("Error logging out"+response);
      }
    }
    catch (MalformedURLException e) {
      System.err.println("MalformedURLException logging in!");
      e.printStackTrace(System.err);

      showStatus("Error logging in");
    }
    catch (IOException e) {
      System.err.println("IOException logging in!");
      e.printStackTrace(System.err);

      showStatus("Error loggin in");
    }
  }


  public void send(String message){
    // An empty message sends nothing; message must not be null, since equals is called on it.
    if(message.equals(""))
      return;

    showStatus("sending message");
    String queryString="chatservlet?mode=send&room="+URLEncoder.encode(room)
      +"&user="+URLEncoder.encode(username);


    // The message is appended last and encoded with the default charset, like room and username.
    queryString=queryString+"&message="+URLEncoder.encode(message);

    try {
      connect=new URL(chatURL,queryString).openConnection();
      connect.setUseCaches(false);
      connect.setDoInput(true);
      connect.setDoOutput(false);
      connect.connect();

      DataInputStream in = new DataInputStream(connect.getInputStream());
      String response=in.readLine();
      in.close();


      if(response.startsWith("+")){

        showStatus("\u4fe1\u606f\u9001\u51fa");
      }
      else{
        showStatus("Error sending message"+response);
        System.err.println("Error sending message"+response);
      }
    }
    catch (MalformedURLException e) {
      System.err.println("MalformedURLException logging in!");
      e.printStackTrace(System.err);

      showStatus("Error logging in");
    }
    catch (IOException e) {
      System.err.println("IOException logging in!");
      e.printStackTrace(System.err);

      showStatus("Error loggin in");
    }
  }


  private void poll(){
    // Runs on the poll thread, reading room and username, which rename and jumptoroom may change
    // between cycles.
    String queryString="chatservlet?mode=poll&room="+URLEncoder.encode(room)+"&user="
      +URLEncoder.encode(username);


    try{
      // No cache settings are made here; the static setDefaultUseCaches(false) applied by login
      // before the thread starts also covers this new connection.
      DataInputStream in =
        new DataInputStream(new URL(chatURL,queryString).openStream());

      String nextLine;
      nextLine=in.readLine();
      if(!nextLine.startsWith("+")){
        //the server refused the poll: report it and stop polling
        showStatus("Error getting messages from server");
        JSObject window = JSObject.getWindow(this);
        window.eval("javascript:showmsg('\u4ece\u670d\u52a1\u5668\u53d6\u4fe1\u606f\u51fa\u9519!\u65ad\u7ebf\u6216\u8fde\u63a5\u9519\u8bef!<BR>')");
        in.close();
        // This stops the very thread running poll, so run gets no further cycle; the field stays
        // non-null but the thread is dead, and neither start nor login revives it.
        pollThread.stop();
        return;
      }

      nextLine=in.readLine();
      JSObject window = JSObject.getWindow(this);

      // Lines up to the "." terminator or end of stream are converted from GBK and passed one at a
      // time to the page's showtalk function.
      while (nextLine!=null && !nextLine.equals(".")){

        nextLine=UnicodeToGB(nextLine);

        window.eval("javascript:showtalk('"+jsEscape(nextLine)+"')");

        nextLine=in.readLine();
      }
      in.close();
    }
    catch (IOException e) {
      System.err.println("IOException poll");
      e.printStackTrace(System.err);
      showStatus("Error Checking Messages");
    }
  }
  public String roomlist(){
    String queryString="chatservlet?mode=roomlist&room="+URLEncoder.encode(room)+"&user="
      +URLEncoder.encode(username);


    String nextLine;
    // readLine strips line endings, so room lines are joined with no separator, and an immediate
    // "." returns the empty string.
    String rooms="";
    try{
      DataInputStream in = new DataInputStream(
                                               new URL(chatURL,queryString).openStream());

      nextLine=in.readLine();
      if(!nextLine.startsWith("+")){
        showStatus("Error getting roomlist from server");
        System.err.println("Error getting roomlist from server");
        in.close();
        JSObject window = JSObject.getWindow(this);
        window.eval("javascript:showmsg('\u4ece\u670d\u52a1\u5668\u53d6\u623f\u95f4\u4fe1\u606f\u51fa\u9519!\u65ad\u7ebf\u6216\u8fde\u63a5\u9519\u8bef!')");
        // A refused room list suspends polling and logs out through stop, and the caller receives
        // the string "error".
        stop();
        return "error";
      }



      nextLine=in.readLine();
      while (nextLine!=null && !nextLine.equals(".")){
        nextLine=UnicodeToGB(nextLine);
        rooms=rooms+nextLine;
        nextLine=in.readLine();
      }
      in.close();
      in=null;

      return rooms;
    }
    catch (IOException e) {
      System.err.println("IOException poll");
      e.printStackTrace(System.err);
      showStatus("Error Checking Messages");
      return "error";
    }
  }



  public void setAutoPollList(boolean which){AutoPollList=which;}
  public boolean getAutoPollList(){return AutoPollList;}

  /**poll the server for a list of users in the room*/
  public void pollList(){

    if(!getAutoPollList())
      return;

    // Only the room is sent; the user list request carries no username.
    String queryString="chatservlet?mode=list&room="+URLEncoder.encode(room);
    Vector users=new Vector();

    URL listURL;
    URLConnection listConn;


    try{
      DataInputStream in = null;

      listURL=new URL(chatURL,queryString);
      listConn=listURL.openConnection();
      listConn.setDefaultUseCaches(false);
      listConn.setUseCaches(false);
      listConn.connect();
      in=new DataInputStream(listConn.getInputStream());

      String nextLine;

      nextLine=in.readLine();
      // On refusal the page's nick list is left unchanged.
      if(!nextLine.startsWith("+")){
        showStatus("Error getting userlist from server");
        p("Error getting userlist from server");
        in.close();
        return;
      }


      nextLine=in.readLine();

      while (nextLine!=null && !nextLine.equals(".")){
        nextLine=UnicodeToGB(nextLine);
        users.addElement(nextLine);
        nextLine=in.readLine();
      }
      in.close();
      in=null;

      JSObject window = JSObject.getWindow(this);
      // An empty reply leaves the page's current nicks in place; otherwise the list is cleared and
      // refilled in server order.
      if(!users.isEmpty()){
        window.eval("javascript:clearnick()");
        int size=users.size();
        for(int i=0;i<size;i++){

          window.eval("javascript:addnick('"+jsEscape((String)users.elementAt(i))+"')");


        }
      }

    }
    catch (IOException e) {
      System.err.println("IOException poll");
      e.printStackTrace(System.err);
      showStatus("\u5f02\u5e38Error checking Messages"+e.getMessage());

    }
  }

  //--Getters and Setters  /////////////////////////////////////////////////////////////////////////////////////////////

  public boolean isLoggedin() {
    return loggedin;
  }

  protected void setLoggedin(boolean newval){
    loggedin=newval;
  }

  //--Helper Functions ////////////////////////////////////////////////////////////////////////////////////////////

  private void p(String debug){
    System.err.println("Chat:"+debug);
  }

  /**escape a value for use inside a single-quoted javascript string*/
  private static String jsEscape(String value){
    // Backslashes are doubled first, since doing it later would double the backslashes just added
    // before quotes; for example a'b\c becomes a\'b\\c. U+2028 and U+2029 are escaped because they
    // end a string literal in JavaScript source.
    return value.replace("\\","\\\\").replace("'","\\'").replace("\"","\\\"")
      .replace("\r","\\r").replace("\n","\\n")
      .replace("\u2028","\\u2028").replace("\u2029","\\u2029");
  }


  /**
   * readLine widens each byte to one char, so a GBK line arrives as one char per byte. For
   * example, bytes 0xC4 0xE3 arrive as U+00C4 U+00E3; getBytes with ISO8859_1 restores the two
   * bytes, and GBK decoding turns them into one character. Null, empty or blank input is returned
   * unchanged, and null comes back if the conversion throws.
   */
  public static String UnicodeToGB(String strIn){
    String strOut=null;
    if(strIn==null||(strIn.trim()).equals(""))
      return strIn;
    try{
      byte[] b=strIn.getBytes("ISO8859_1");
      strOut=new String(b,"GBK");

    }catch(Exception  e){}
    return strOut;
  }

  /**
   * Reverse of UnicodeToGB: encodes to GBK bytes and widens each byte to one char, the form
   * readLine produces; blank input is returned as is, and null comes back if the charset is
   * unsupported.
   */
  public static String GBToUnicode(String strIn){
    String strOut=null;
    if(strIn==null||(strIn.trim()).equals(""))
      return strIn;
    try{
      byte[] b=strIn.getBytes("GBK");
      strOut=new String(b,"ISO8859_1");

    } catch (UnsupportedEncodingException e) {}
    return strOut;
  }

}
