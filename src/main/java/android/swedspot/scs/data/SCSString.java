/*
 * Packs a string as one leading encoding byte followed by the text encoded in that charset, and
 * decodes it back. The codes are UTF-8 0, US-ASCII 1, ISO-8859-1 2, UTF-16BE 3, UTF-16LE 4 and
 * UTF-16 5, kept in step between encodingToByte and byteToEncoding.
 */
package android.swedspot.scs.data;

import android.swedspot.sdp.exception.SDPRuntimeException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * This class represents a string type.
 * DataType.STRING
 * 
 * The string contains the following data:
 * <ol>
 * <li>One byte, representing the character encoding, see {@link SCSString} for a list of supported encodings.</li>
 * <li>N bytes, representing the string data, encoded using the character encoding indicated by the first byte.</li>
 * </ol>
 * 
 *
 */
public class SCSString extends AbstractSCSData {
    private static final String UTF_8 = "UTF-8";
    private static final int ENCODING_DATA_LENGTH = 1;
    
    public SCSString(byte[] value) {
        super(DataType.STRING, value);
    }
    
    public SCSString(String value) {
        // Sizes the buffer as the UTF-8 length plus one, then fills it after the code byte, so
        // "hi" gives {0, 'h', 'i'} with length 3.
        this(new byte[value.getBytes(Charset.forName(UTF_8)).length + ENCODING_DATA_LENGTH]);
        this.internalData[0] = 0; // UTF-8 encoding
        System.arraycopy(value.getBytes(Charset.forName(UTF_8)), 0, internalData, ENCODING_DATA_LENGTH, this.internalData.length - ENCODING_DATA_LENGTH);
    }
    
    public SCSString(String value, Charset charset) {
        this(new byte[value.getBytes(charset).length + ENCODING_DATA_LENGTH]);
        // Charsets are matched by display name, so any charset outside the six codes throws
        // IllegalArgumentException here, after the buffer has been sized.
        this.internalData[0] = encodingToByte(charset);
        System.arraycopy(value.getBytes(charset), 0, internalData, ENCODING_DATA_LENGTH, this.internalData.length - ENCODING_DATA_LENGTH);
    }
    
    /**
     * Decodes every byte after the first with the charset named by byte 0; an unknown code throws
     * IllegalArgumentException, and a charset name the runtime cannot resolve is rethrown as
     * SDPRuntimeException.
     */
    public String getStringValue() {
        try {
            return new String(internalData, ENCODING_DATA_LENGTH, this.internalData.length - ENCODING_DATA_LENGTH, byteToEncoding(internalData[0]));
        } catch (UnsupportedEncodingException e) {
            throw new SDPRuntimeException(e);
        }
    }
    
    /**
     * The names returned here are passed to the String constructor as charset names and mirror the
     * display names checked in encodingToByte.
     */
    private String byteToEncoding(byte encodingByte) {
        String encoding;
        
        switch(encodingByte) {
        case 0:
            encoding = "UTF-8";
            break;
        case 1:
            encoding = "US-ASCII";
            break;
        case 2:
            encoding = "ISO-8859-1";
            break;
        case 3:
            encoding = "UTF-16BE";
            break;
        case 4:
            encoding = "UTF-16LE";
            break;
        case 5:
            encoding = "UTF-16";
            break;
        default:
            throw new IllegalArgumentException("Not a supported character encoding");
        }
        
        return encoding;
    }
    
    private byte encodingToByte(Charset encoding) {
        byte encodingByte;
        if (encoding.displayName().equals("UTF-8")) {
            encodingByte = 0;
        } else if (encoding.displayName().equals("US-ASCII")) {
            encodingByte = 1;
        } else if (encoding.displayName().equals("ISO-8859-1")) {
            encodingByte = 2;
        } else if (encoding.displayName().equals("UTF-16BE")) {
            encodingByte = 3;
        } else if (encoding.displayName().equals("UTF-16LE")) {
            encodingByte = 4;
        } else if (encoding.displayName().equals("UTF-16")) {
            encodingByte = 5;
        } else {
            throw new IllegalArgumentException("Not a supported character encoding");
        }
        
        return encodingByte;
    }

}
