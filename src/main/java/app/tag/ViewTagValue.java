package app.tag;

/**
 * A value stored on a view under TagKeys.tagKey by ViewTagsKt.setViewTag; the tree uses no member
 * of it.
 */
public interface ViewTagValue {
}
