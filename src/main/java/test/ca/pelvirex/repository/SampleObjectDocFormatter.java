/*
 * Rewrites docs/SampleObject.java.html in place: it parses the file, moves past the marker for the
 * class's opening brace when that marker is present, inserts a short HTML fragment there, and
 * writes the whole text back to the same file.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.text.ParseContext;
import ca.pelvirex.java.util.IOUtil;

import java.io.File;
import java.io.IOException;

public class SampleObjectDocFormatter {

  public static void main(String[] args) {
    try {
      File htmlFile = new File("docs/SampleObject.java.html");
      ParseContext ctx = new ParseContext(htmlFile);
      ctx.ifCanThenRepositionToAfter("<font color=\"#008080\">SampleObject</font> <font color=\"#FF0000\">{</font>"); // repositioned after the class's opening brace
      
      ctx.insert("test!<p/>");
      
      IOUtil.write(ctx.getString(), htmlFile);
      System.out.println("Rewrote: "+htmlFile.getAbsolutePath());
    } catch(IOException ioe) {
      ioe.printStackTrace();
    }
  }

}
