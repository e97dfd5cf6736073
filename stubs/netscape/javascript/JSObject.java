/*
 * Stand-in for the browser window that the Java Plug-in handed an applet through LiveConnect.
 * Only what chatapplet calls: getWindow and eval. eval prints each script on a line of its own on
 * standard output, where the page would have run it.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject
{
  private JSObject()
  {
  }

  public static JSObject getWindow(Applet applet)
  {
    return new JSObject();
  }

  public Object eval(String script)
  {
    System.out.println(script);
    // Returns null, not the script's result as a browser would.
    return null;
  }
}
