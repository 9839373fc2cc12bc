/*
 * Represents one file part of a multipart body: the constructor sets its three headers, then reads
 * the whole stream into memory so writeBody can later copy the bytes out.
 */
package galralio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FilePart extends MultipartPart {

	private static final String TAG = FilePart.class.getSimpleName();
	
	private byte[] data;
	
	public FilePart(String name, String filename, InputStream is, String mimeType) {
		
		addHeader("Content-Type", mimeType);
		addHeader("Content-Disposition", "form-data; name=\"" + name + "\"; filename=\"" + filename + "\"");
		addHeader("Content-Transfer-Encoding", "binary");
		readStream(is);
	}
	
	/**
	 * Reads in 256 KiB chunks until read returns -1, then closes the stream in every case; on an
	 * IOException the error is only logged and data stays null.
	 */
	private void readStream(InputStream is) {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024 * 256];
		
		try {
			int read = 0;
			while (-1 != (read = is.read(buf))) {
				bos.write(buf, 0, read);
			}
			data = bos.toByteArray();
		} catch (IOException e) {
			Logger.error(TAG, "IOException reading file", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Logger.error(TAG, "IOException closing stream", e);
			}
		}
	}
	
	@Override
	public void writeBody(ByteArrayOutputStream os) throws IOException {
		os.write(data);
	}
}
