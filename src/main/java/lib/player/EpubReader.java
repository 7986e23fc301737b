/*
 * Opens an EPUB file with a third-party reader and pulls one section's text, and turns
 * Gutenberg-style ids into download URLs.
 */
package lib.player;

import com.github.mertakdut.BookSection;
import com.github.mertakdut.Reader;
import com.github.mertakdut.exception.OutOfPagesException;
import com.github.mertakdut.exception.ReadingException;

public class EpubReader {
    static final String GUTENBERG_URL = "http://gutenberg.pglaf.org/cache/generated";

    public static void read(String filePath) {
        Reader reader = new Reader();
        // Caps content per section at 1000 and asks for text content, so the section read below
        // carries its text.
        reader.setMaxContentPerSection(1000);
        reader.setIsIncludingTextContent(true);

        try {
            // Any reading or page error is printed and the method returns without a result.
            reader.setFullContent(filePath);
        } catch (ReadingException e) {
            e.printStackTrace();
            return;
        }

        BookSection bookSection = null;
        try {
            bookSection = reader.readSection(1);
        } catch (ReadingException e) {
            e.printStackTrace();
            return;
        } catch (OutOfPagesException e) {
            e.printStackTrace();
            return;
        }

        bookSection.getSectionTextContent();
    }

    public static boolean isGutenbergBook(String _id){
        return _id.startsWith("pg_");
    }

    public static String getGutenbergUrl(String _id){
        // Takes the part after the first underscore: for "pg_1342" the id is "1342" and the URL is
        // the base plus "/1342/pg1342.epub"; an id with no underscore throws
        // ArrayIndexOutOfBoundsException.
        String id = _id.split("_")[1];
        return GUTENBERG_URL + "/" + id + "/pg" +  id + ".epub";
    }
}
