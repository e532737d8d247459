/*
 * Packs an image as one leading format byte followed by the image bytes, and reads both parts back
 * out. The format codes are PNG 0, JPG 1, GIF 2, RGB565 3 and ARGB8888 4, used the same way in
 * both directions.
 */
package android.swedspot.scs.data;

/**
 * This class represents an image type.
 * DataType.IMAGE
 * 
 * An image contains the following data:
 * <ol>
 * <li>One byte, representing the encoding scheme of the image, see {@link ImageDataType}.</li>
 * <li>N bytes, representing the pixel data.</li>
 * </ol>
 * 
 *
 */
public class SCSImage extends AbstractSCSData {
    public static enum ImageDataType {PNG, JPG, GIF, RGB565, ARGB8888};
    private static final int NUM_TYPE_BYTES = 1;
    
    public SCSImage(byte[] value) {
        super(DataType.IMAGE, value);
    }
    
    /**
     * Allocates one byte more than the image and puts the format code first, so JPG with bytes {a,
     * b} gives {1, a, b}.
     */
    public SCSImage(byte[] imageData, ImageDataType dataType) {
        super(DataType.IMAGE, new byte[NUM_TYPE_BYTES + imageData.length]);
        this.internalData[0] = imageDataTypeToByte(dataType);
        System.arraycopy(imageData, 0, this.internalData, 1, imageData.length);
    }
    
    /**
     * A leading byte outside 0 to 4, as can come from the raw byte-array constructor, throws
     * IllegalArgumentException.
     */
    public ImageDataType getImageType() {
        return byteToImageDataType(this.internalData[0]);
    }
    
    /**
     * Returns a fresh copy of everything after the format byte, so it is one byte shorter than
     * getData.
     */
    public byte[] getImageValue() {
        byte[] imageData = new byte[this.internalData.length - NUM_TYPE_BYTES];
        System.arraycopy(this.internalData, 1, imageData, 0, imageData.length);
        return imageData;
    }
    
    private ImageDataType byteToImageDataType(byte value) {
        ImageDataType type = null;
        
        switch(value) {
        case 0: type = ImageDataType.PNG; break;
        case 1: type = ImageDataType.JPG; break;
        case 2: type = ImageDataType.GIF; break;
        case 3: type = ImageDataType.RGB565; break;
        case 4: type = ImageDataType.ARGB8888; break;
        default: throw new IllegalArgumentException("Unknown image format");
        }
        
        return type;
    }
    
    private byte imageDataTypeToByte(ImageDataType dataType) {
        byte value;
        
        switch(dataType) {
        case PNG: value = 0; break;
        case JPG: value = 1; break;
        case GIF: value = 2; break;
        case RGB565: value = 3; break;
        case ARGB8888: value = 4; break;
        default: throw new IllegalArgumentException("Unknown image format");
        }
        
        return value;
    }

}
