package org.ixnozo.question.ui.cropimage;

/**
 * An image of an {@link IImageList}.
 */
public interface IImage {
}
