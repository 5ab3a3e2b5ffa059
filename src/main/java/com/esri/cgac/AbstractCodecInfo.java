/*
 * Holds the metadata of a codec: ID, name, description, content type, icons, file extensions, a
 * MIME-type list and a merit value. Subclasses fill the protected fields directly and pass text
 * values to the parsed setters (extensions, merit, Base64 icon data). It extends AbstractInfo,
 * which is a SAX handler. The icon array starts with one default registry image; the first decoded
 * custom icon replaces it and later icons are appended. The MIME-type string is derived from the
 * extensions on first request and cached.
 */
package com.esri.cgac;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.corebounce.img.ImageScaler;
import org.corebounce.io.Base64Decoder;
import org.corebounce.io.MIME;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.swt.graphics.Image;

public abstract class AbstractCodecInfo extends AbstractInfo {

    // :--- fields

    protected ContentType contentType;
    protected final String id;
    protected String name;
    protected String description;
    // ---
    private boolean customIcons = false;
    /**
     * Starts with one element, and setIcons only overwrites or appends, so the array length is at
     * least one.
     */
    private Image[] icons = {ImageRegistry.get(Activator.ID, "/icons/encoder64x64.png")};
    private String[] fileExts;
    /**
     * Cache for getMIMETypes; null means it has not been computed yet.
     */
    private String mimeTypes;
    private double merit;

    // :--- constructor

    public AbstractCodecInfo(String id) {
        this.id = id;
    }

    // :--- accessors

    /**
     * Returns the encoder's ID.
     */
    public String getID() {
        return id;
    }

    /**
     * Returns the encoder's name.
     */
    public String getEncoderName() {
        return name;
    }

    /**
     * Returns the encoder's description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns 1 to n icons.
     *
     * @see ImageRegistry
     */
    public Image[] getIcons() {
        return icons;
    }

    /**
     * Returns the content type of this codec.
     */
    public ContentType getContentType() {
        return contentType;
    }

    /**
     * Returns the file extensions without a leading dot.
     */
    public String[] getFileExtensions() {
        return fileExts;
    }

    public String getMIMETypes() {
        // Built only once, so a later setFileExts call does not change the returned string.
        if (mimeTypes == null) {
            StringBuilder sb = new StringBuilder();
            for (String e : getFileExtensions()) {
                // Each extension gets its dot back for the lookup ("obj" becomes ".obj"), and
                // every content type found is followed by a comma.
                for (String s : MIME.getContentTypesFor(".".concat(e))) {
                    sb.append(s).append(',');
                }
            }
            // Removes the trailing comma, so "a,b," becomes "a,b"; with no content types found the
            // result stays "".
            if (sb.length() > 1) {
                sb.setLength(sb.length() - 1);
            }
            mimeTypes = sb.toString();
        }
        return mimeTypes;
    }

    /**
     * Returns a merit value as double.
     */
    public double getMerit() {
        return merit;
    }

    public enum ContentType {

        // :--- value constants

        CT_UNDEFINED, CT_GEOMETRY, CT_MATERIAL, CT_TEXTURE, CT_SHADER, CT_CGB, CT_INITIALSHAPE, CT_CGAERROR,
        CT_CGAPRINT, CT_CGAREPORT, CT_ATTRIBUTE, CT_SHAPETREE;

        // :--- util

        public static ContentType valueOf(int i) {
            // Maps an ordinal to a constant, so the declaration order of the constants matters; an
            // index outside 0..11 throws ArrayIndexOutOfBoundsException.
            return values()[i];
        }
    }

    // :--- parsed field setters

    /**
     * Parses a ';'-separated list of file extensions.
     */
    protected void setFileExts(String s) {
        s = s.trim();
        // Blank input gives an empty array instead of a split result with one empty element.
        if (s.isEmpty()) {
            fileExts = new String[0];
            return;
        }
        fileExts = TextUtilities.split(s, ';');
        for (int i = 0; i < fileExts.length; i++) {
            // Trimmed before the dot is checked, so " .obj" becomes "obj".
            fileExts[i] = fileExts[i].trim();
            if (fileExts[i].startsWith(".")) {
                fileExts[i] = fileExts[i].substring(1);
            }
        }
    }

    protected void setMerit(String v) {
        // Throws NumberFormatException for non-numeric text.
        merit = Double.parseDouble(v);
    }

    protected void setIcons(String value) {
        try {
            // Decodes the Base64 text, reads the bytes as an image with ImageIO and converts it to
            // an SWT image; any Throwable raised here is swallowed and the icons stay as they
            // were.
            Image image = ImageScaler.toSWTImage(ImageIO.read(new ByteArrayInputStream(new Base64Decoder(value)
                    .toByteArray())));
            // The first custom icon replaces the default image; each later one is appended.
            if (!customIcons) {
                customIcons = true;
                icons[0] = image;
            } else {
                icons = ArrayUtilities.append(icons, image);
            }
        } catch (Throwable ex) {
        }
    }

    @Override
    public String toString() {
        return id;
    }
}
