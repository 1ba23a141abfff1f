package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's kd.bos.dataentity.resource.ResManager: gives the text in its own language.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        // resourceId and project are ignored; the platform looks the text up by them for the
        // user's language.
        return text;
    }
}
