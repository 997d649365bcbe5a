package jp.melvoza.amebasp.core.platform.image;

/**
 * Result of an image registration: the ID under which the image can be posted.
 */
public class RegistImageResult {

    /**
     * The ID to pass as imageId when posting a Now.
     */
    private String imageId;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }
}
