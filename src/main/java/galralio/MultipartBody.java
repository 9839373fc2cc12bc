package galralio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Multipart boundary based body for Volley
 * @see MultipartRequest
 */
public class MultipartBody {

    /**
     * MultipartRequest declares this same constant as the content-type boundary, so the two must
     * match. Delimiter lines put "--" in front, so they begin with four hyphens.
     */
    public static final String MSP_BOUNDARY = "--Boundary+0xAbCdEfGbOuNdArY";
    private List<MultipartPart> parts = new ArrayList<MultipartPart>();

    public void addPart(MultipartPart part) {
        parts.add(part);
    }

    /**
     * With no parts, the body is just the leading CRLF and the closing delimiter. Header order
     * follows HashMap iteration and is not fixed.
     */
    public byte[] buildBody() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // start the request with a newline
        out.write("\r\n".getBytes());

        // create the parts
        for (MultipartPart part : parts) {

            // boundary is two hyphens followed by a string
            // end of part is just a CRLF (\r\n)
            out.write("--".getBytes());
            out.write(MSP_BOUNDARY.getBytes());
            out.write("\r\n".getBytes());

            // write the headers
            for (Map.Entry<String, String> header : part.getHeaders().entrySet()) {
                out.write(header.getKey().getBytes());
                out.write(": ".getBytes());
                out.write(header.getValue().getBytes());
                out.write("\r\n".getBytes());
            }
            out.write("\r\n".getBytes());

            // write the body
            part.writeBody(out);
            out.write("\r\n".getBytes());
        }

        // closing boundary followed by two newlines
        out.write("--".getBytes());
        out.write(MSP_BOUNDARY.getBytes());
        out.write("--".getBytes());
        out.write("\r\n".getBytes());
        out.write("\r\n".getBytes());

        return out.toByteArray();
    }
}
