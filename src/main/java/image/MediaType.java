/*
 * Lists 28 media kinds, each carrying the numeric id stored as the first element of a packed media
 * id. getValue gives the id that MediaIdPacker writes, and fromId maps an id read by
 * MediaIdUnpacker back to its constant, throwing MediaIdEncodingException for anything outside 0
 * to 27. MediaUrlBuilder uses the lowercase constant name: a name starting with "image" marks an
 * image, and the part after the last underscore becomes the file extension, so IMAGE_PNG gives
 * png.
 */
package image;

import com.selrovel.protocol.media.MediaIdEncodingException;

public enum MediaType {
    IMAGE_JPG(0),
    IMAGE_GIF(1),
    IMAGE_PNG(2),
    IMAGE_BMP(3),
    AUDIO_AMR(4),
    AUDIO_MP3(5),
    VIDEO_MP4(6),
    AUDIO_WAV(7),
    NORMAL_FILE(8),
    OFFICE_DOC(9),
    OFFICE_DOCX(10),
    OFFICE_XLS(11),
    OFFICE_XLSX(12),
    OFFICE_PPT(13),
    OFFICE_PPTX(14),
    NORMAL_ZIP(15),
    NORMAL_PDF(16),
    NORMAL_RAR(17),
    NORMAL_PSD(18),
    NORMAL_AI(19),
    NORMAL_TXT(20),
    VIDEO_AVI(21),
    VIDEO_RMVB(22),
    VIDEO_RM(23),
    VIDEO_MPG(24),
    VIDEO_WMV(25),
    VIDEO_MKV(26),
    VIDEO_VOB(27);

    private int value;

    MediaType(int type) {
        value = type;
    }

    public int getValue() {
        return value;
    }

    /**
     * Each case returns the constant whose value equals id, so fromId(x.getValue()) gives x back
     * for every constant; a new constant needs a matching case here.
     */
    public static MediaType fromId(int id) throws MediaIdEncodingException {
        MediaType result;
        switch (id) {
            case 0:
                result = IMAGE_JPG;
                break;
            case 1:
                result = IMAGE_GIF;
                break;
            case 2:
                result = IMAGE_PNG;
                break;
            case 3:
                result = IMAGE_BMP;
                break;
            case 4:
                result = AUDIO_AMR;
                break;
            case 5:
                result = AUDIO_MP3;
                break;
            case 6:
                result = VIDEO_MP4;
                break;
            case 7:
                result = AUDIO_WAV;
                break;
            case 8:
                result = NORMAL_FILE;
                break;
            case 9:
                result = OFFICE_DOC;
                break;
            case 10:
                result = OFFICE_DOCX;
                break;
            case 11:
                result = OFFICE_XLS;
                break;
            case 12:
                result = OFFICE_XLSX;
                break;
            case 13:
                result = OFFICE_PPT;
                break;
            case 14:
                result = OFFICE_PPTX;
                break;
            case 15:
                result = NORMAL_ZIP;
                break;
            case 16:
                result = NORMAL_PDF;
                break;
            case 17:
                result = NORMAL_RAR;
                break;
            case 18:
                result = NORMAL_PSD;
                break;
            case 19:
                result = NORMAL_AI;
                break;
            case 20:
                result = NORMAL_TXT;
                break;
            case 21:
                result = VIDEO_AVI;
                break;
            case 22:
                result = VIDEO_RMVB;
                break;
            case 23:
                result = VIDEO_RM;
                break;
            case 24:
                result = VIDEO_MPG;
                break;
            case 25:
                result = VIDEO_WMV;
                break;
            case 26:
                result = VIDEO_MKV;
                break;
            case 27:
                result = VIDEO_VOB;
                break;
            default:
                throw new MediaIdEncodingException("Unsupported media type: " + id);
        }

        return result;
    }
}
