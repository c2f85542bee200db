/**
 * Holds six media content type strings in one constant array.
 */
interface MimeTypes
{
  public static final String[] mimeTypes = {"audio/x-wav", "audio/midi", "audio/tone", "audio/amr", "audio/x-mpeg", "application/vnd.smaf"};
}
