package http;

import java.io.IOException;
import java.io.InputStream;

/**
 * The content of a message or of one of its parts.
 */
public interface Element2 {

	InputStream getInputStream() throws IOException;
}
