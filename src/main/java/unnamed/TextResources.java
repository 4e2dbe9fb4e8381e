package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The texts of one language, read from a UTF-8 resource of key=value lines.
 */
public class TextResources {
   private Hashtable values = new Hashtable();

   public TextResources(MIDlet owner, String path) throws IOException {
      InputStream stream = owner.getClass().getResourceAsStream(path);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];

      for (int length; (length = stream.read(buffer)) > 0;) {
         bytes.write(buffer, 0, length);
      }

      stream.close();
      String text = new String(bytes.toByteArray(), "UTF-8");

      for (int start = 0; start < text.length();) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = text.length();
         }

         String line = text.substring(start, end).trim();
         int equals = line.indexOf('=');
         if (equals > 0) {
            this.values.put(line.substring(0, equals), line.substring(equals + 1));
         }

         start = end + 1;
      }
   }

   public String get(String key) {
      return (String) this.values.get(key);
   }

   /**
    * The value from index start on, cut into lines no wider than width, breaking after a space
    * where the line has one; a written \n starts a new line. The array ends with one extra empty
    * entry.
    */
   public String[] wrap(String key, int start, Font font, int width) {
      String text = this.get(key);
      Vector lines = new Vector();
      int lineStart = start;
      int lastSpace = -1;

      for (int i = start; i < text.length(); ++i) {
         char c = text.charAt(i);
         if (text.startsWith("\\n", i)) {
            lines.addElement(text.substring(lineStart, i));
            lineStart = ++i + 1;
            lastSpace = -1;
         } else if (font.substringWidth(text, lineStart, i + 1 - lineStart) > width) {
            int end = lastSpace > lineStart ? lastSpace + 1 : i;
            lines.addElement(text.substring(lineStart, end));
            lineStart = end;
            lastSpace = -1;
         } else if (c == ' ') {
            lastSpace = i;
         }
      }

      lines.addElement(text.substring(lineStart));
      lines.addElement("");
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
