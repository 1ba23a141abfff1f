package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform's kd.bos.dataentity.entity.LocaleString: a caption text.
 */
public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Holds a single text; the platform's LocaleString keeps one per language.
        return value;
    }
}
