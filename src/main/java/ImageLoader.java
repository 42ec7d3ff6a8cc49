/**
 * Builds Sprite objects from resource bytes. A resource of one particular type points to two byte
 * blocks, a base image and an overlay; other resources are decoded directly. When there is an
 * overlay, its bytes are copied into the base buffer from offset 41, the sprite is built, and the
 * overwritten bytes are then put back, so the caller's buffer ends unchanged. A null overlay falls
 * back to decoding the base bytes alone.
 */
public final class ImageLoader
{
	private static Sprite fromBytes(byte[] rawImage)
	{
		return new Sprite(rawImage);
	}

	private static Sprite fromBytes(byte[] headerImage, byte[] overlayImage)
	{
		if (overlayImage == null)
		{
			return fromBytes(headerImage);
		}

		// The overlay temporarily replaces the header bytes starting at this offset.
		final int PADDING_OFFSET = 41;
		final int PADDING_LEN = overlayImage.length;

		// The save must come before the overlay copy, because the copy destroys those bytes.
		byte[] savedPadding = new byte[PADDING_LEN];
		System.arraycopy(headerImage, PADDING_OFFSET, savedPadding, 0, PADDING_LEN);
		System.arraycopy(overlayImage, 0, headerImage, PADDING_OFFSET, PADDING_LEN);

		Sprite result = fromBytes(headerImage);

		// Restore the original buffer.
		System.arraycopy(savedPadding, 0, headerImage, PADDING_OFFSET, PADDING_LEN);

		return result;
	}

	public static Sprite load(int resId)
	{
		Sprite sprite;
		if (ResourceLoader.getType(resId) == 0x06000000)
		{
			final String padding = "\0\0";

			int entryIndex = ResourceLoader.getIndex(resId);

			byte[] headerImage = ResourceLoader.loadBytes(StringUtils.readIntAt(padding, entryIndex));
			byte[] overlayImage = ResourceLoader.loadBytes(StringUtils.readIntAt(padding, entryIndex + 1));

			sprite = fromBytes(headerImage, overlayImage);
		}
		else
		{
			byte[] rawImage = ResourceLoader.loadBytes(resId);
			sprite = fromBytes(rawImage);
		}

		return sprite;
	}

	public static Sprite load(int headerResId, int overlayResId)
	{
		return fromBytes(ResourceLoader.loadBytes(headerResId), ResourceLoader.loadBytes(overlayResId));
	}
}
