package net.sf.jaltator;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Photo data row of a contact. Equality, hasData and the size comparison look only at the low-res
 * image, while insert, update and direct save write only the high-res image.
 */
public final class ContactAvatar extends AbstractContactData
{
	public Bitmap lowResImage;
	public Bitmap highResImage;
	
	
	public ContactAvatar()
	{
		super();
		lowResImage = null;
		highResImage = null;
	}
	public ContactAvatar(Bitmap low, Bitmap hi)
	{
		lowResImage = low;
		highResImage = hi;
	}
	@Override
	public String getMimeType()
	{
		return ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
	}
	
	public void setHighResImage(Bitmap bm)
	{
		this.highResImage = bm;
		// Both fields now hold the same bitmap, so equals and hasData follow the new picture until
		// a thumbnail is loaded into lowResImage.
		this.lowResImage = bm;
	}
	
	/** Returns the size of the low resolution image in pixels. */
	public int getLowResImageSize()
	{
		if(lowResImage==null)
			return 0;
		return lowResImage.getWidth() * lowResImage.getHeight();
	}
	/** Returns the size of the low resolution image in bytes. */
	public int getLowResBytesSize()
	{
		if(lowResImage==null)
			return 0;
		return lowResImage.getByteCount();
	}
	
	/** Returns the size of the high resolution image in pixels. */
	public int getHighResImageSize()
	{
		if(highResImage==null)
			return 0;
		return highResImage.getWidth() * highResImage.getHeight();
	}
	/** Returns the size of the high resolution image in bytes. */
	public int getHighResBytesSize()
	{
		if(highResImage==null)
			return 0;
		return highResImage.getByteCount();
	}
	
	@Override
	public String toString() {
		return "avatar (" + getLowResBytesSize() + " bytes)";
	}
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof ContactAvatar)) {
			return false;
		}
		ContactAvatar ca = (ContactAvatar) obj;
		
		// the high-res image is not compared
		if(!ContactUtil.isSameNullity(lowResImage, ca.lowResImage)) {
			return false;
		} else if(lowResImage != null){
			// now they're both not-null so we test the content
			return lowResImage.sameAs(ca.lowResImage);
		}
		return true;
	}	
	@Override
	public boolean hasData()
	{
		return getLowResBytesSize()>0;
	}
	
	
	/** Returns a deep copy of the given bitmap. */
	public static Bitmap copyBitmap(Bitmap orig) {
		if(orig==null)
			return null;
		// The mutable copy can be changed without touching the original.
		return orig.copy(orig.getConfig(),true);
	}
	/** Returns a byte array that represents the given bitmap as a PNG image file with 100% quality. */
	public static byte[] getBytesFromBitmap(Bitmap image) {
		if(image==null)
			return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// PNG is lossless, and Android ignores the quality value for it.
		image.compress(CompressFormat.PNG, 100, bytes);
		return bytes.toByteArray();
	}
	/** Returns a bitmap object from the given byte array which represents an image of type PNG. */
	public static Bitmap getBitmapFromBytes(byte[] data) {
		if(data==null)
			return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	/** Saves the given bitmap to disk in the file with the given filename as a PNG image. */
	public static void writeBitmapToFile(Bitmap image, String filename) {
		if(image==null)
			return;
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename));
			image.compress(CompressFormat.PNG, 100, bos);	// save the picture as a PNG image
			bos.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	@Override
	public void copyFrom(AbstractContactData other){
		super.copyFrom(other);
		// Throws ClassCastException unless other is a ContactAvatar.
		ContactAvatar src = (ContactAvatar) other;
		
		// deep copy
		lowResImage = copyBitmap(src.lowResImage);
		highResImage = copyBitmap(src.highResImage);
	}
	
	/** Returns a copy of this avatar. Image data is deep copied. */
	public ContactAvatar copyAvatarForBackup()
	{
		ContactAvatar ret = new ContactAvatar();
		ret.copyFrom(this);
		return ret;
	}
	@Override
	public List<String> getValues()
	{
		String value = null;
		{
			final byte[] buffer = ContactAvatar.getBytesFromBitmap(lowResImage);
			if(buffer!=null)
			{
				value = Base64.encodeToString(buffer, Base64.NO_WRAP);
			}	
		}		
		final ArrayList<String> ret = new ArrayList<String>();
		ret.add(value);
		return ret;
	}
	@Override
	public List<String> getValueTypes()
	{
		final ArrayList<String> ret = new ArrayList<String>();
		ret.add(ContactsContract.CommonDataKinds.Photo.PHOTO);
		return ret;
	}
	@Override
	public void loadFromCursor(Cursor cursor)
	{
		final String did = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo._ID));
		final String rid = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
		final byte[] blob = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
		// A null blob leaves every field unchanged, including dataId and rawContactId from an
		// earlier load.
		if(blob!=null) {
			dataId = did;
			rawContactId = rid;
			lowResImage = getBitmapFromBytes(blob);
			if(ContactUtil.DEBUG_PORTRAIT)
				Log.e("cs", "Loaded low-res portrait (" + ContactAvatar.getSizeText(lowResImage) + "), bytes=" + blob.length + "->" + lowResImage.getByteCount() + ", rawId=" + rawContactId + ", dataId=" + dataId);
		} else {
			// null means there was no photo or there was one but it was removed
			if(this.highResImage!=null)
			{
				Log.e("cs","Thumbnail is not there, bytes are null, dataId " + this.dataId + "->" + did + ", rawId=" + this.rawContactId + "->" + rid);
			}
		}
	}
	@Override
	public ContentProviderOperation.Builder createOpInsert(String rawContactId)
	{
		// only the high-res image is written
		if(!hasHighResImage())
			return null;
		final byte[] bytes = ContactAvatar.getBytesFromBitmap(highResImage);
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(INSERT_DATA_URI);
		if(rawContactId==null)
		{
			// The back reference takes the raw contact id from result 0 of the same batch, so when
			// rawContactId is null the raw contact insert must be the first operation in that
			// batch.
			final int backRefIndex = 0;
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex);
		} else {
			builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		}
		// Marks this photo as the default photo of the aggregated contact.
		builder.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
		builder.withValue(ContactsContract.Data.MIMETYPE, getMimeType());
		builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
		if(ContactUtil.DEBUG_PORTRAIT)
			Log.e("cs","Insert-op high-res portrait (" + ContactAvatar.getSizeText(highResImage) + "), bytes=" + highResImage.getByteCount() + "->" + bytes.length + ", rawId=" + rawContactId);
		return builder;
	}
	@Override
	public ContentProviderOperation.Builder createOpUpdate()
	{
		// The update selects the row by _ID, so a missing dataId fails here even when there is no
		// image to write.
		if(dataId==null)
			throw new IllegalStateException("Avatar must have dataId to update a token.");
		if(!hasHighResImage())
			return null;
		final byte[] bytes = ContactAvatar.getBytesFromBitmap(highResImage);
		final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(UPDATE_DATA_URI);
		
		builder.withSelection(ContactsContract.Data._ID + "=?", new String[]{dataId});

		builder.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
		builder.withValue(ContactsContract.Data.MIMETYPE, getMimeType());
		builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
		if(ContactUtil.DEBUG_PORTRAIT)
			Log.e("cs","Update-op high-res portrait (" + ContactAvatar.getSizeText(highResImage) + "), bytes=" + highResImage.getByteCount() + "->" + bytes.length + ", rawId=" + rawContactId + ", dataId=" + dataId);
		return builder;
	}
	
	/** Writes the high-res image directly into the display photo of the raw contact. */
	public void saveHiResPortrait(ContentResolver cResolver) {
		if(this.highResImage==null)
			return;
		final byte[] imageBytes = getBytesFromBitmap(this.highResImage);
		if(ContactUtil.DEBUG_PORTRAIT)
			Log.e("cs","Save-direct high-res portrait (" + ContactAvatar.getSizeText(this.highResImage) + "), bytes=" + this.highResImage.getByteCount() + "->" + imageBytes.length + ", rawId=" + rawContactId);
		// rawContactId must be a numeric string. Long.parseLong throws before the try on null or
		// non-numeric ids, so that exception reaches the caller. Only this write URI carries
		// CALLER_IS_SYNCADAPTER.
		final Uri rawContactPhotoUri = Uri.withAppendedPath(
				ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
						Long.parseLong(this.rawContactId)),
				ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY
		).buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		try (final AssetFileDescriptor fd = cResolver.openAssetFileDescriptor(rawContactPhotoUri, "rw");
				final java.io.OutputStream os = fd.createOutputStream()) {
			os.write(imageBytes);
		} catch (Exception e) {
			Log.e("cs","Cannot save hi-res portrait for rawId=" + rawContactId, e);
		}
	}
	public void loadHiResPortrait(ContentResolver cResolver) {
		final Uri rawContactPhotoUri = Uri.withAppendedPath(
				ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
						Long.parseLong(this.rawContactId)),
				ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
		try {
			final AssetFileDescriptor fd = cResolver.openAssetFileDescriptor(rawContactPhotoUri, "r");
			final java.io.InputStream inputStream = fd.createInputStream();
			// Decode the bitmap from data stream
			final BufferedInputStream buf = new BufferedInputStream(inputStream);
			final Bitmap bm = BitmapFactory.decodeStream(buf);
			if(ContactUtil.DEBUG_PORTRAIT)
				Log.e("cs","Loaded hi-res portrait (" + ContactAvatar.getSizeText(bm) + "), bytes=" + bm.getByteCount() + ", rawId=" + this.rawContactId);
			this.highResImage = bm;
			buf.close();
			fd.close();
		} catch(IOException e) {
			Log.e("cs","Unable to load hi-res portrait for " + this.toString(),e);
		}
	}
	/**
	 * Compares only low-res byte counts. A null other counts as smaller, and equal sizes return
	 * false.
	 */
	public boolean isBiggerAvatarThan(ContactAvatar other)
	{
		if(other==null)
			return true;
		final int nrBytes1 = getLowResBytesSize();
		final int nrBytes2 = other.getLowResBytesSize();
		return nrBytes1>nrBytes2;
	}
	
	/**
	 * Returns a newly created gradient image with the given size in pixels
	 * and red, green and blue marks in three of its corners.
	 */
	public static Bitmap createRandomImage(int width, int height) {
		final int[] arr = new int[width*height];
		for(int y=0; y<height; y++)
			for(int x=0; x<width; x++)
			{
				// Builds an ARGB int: red grows with x, green with y, blue with the linear index.
				// Subtracting 1<<24 from the positive sum wraps the alpha byte to 0xFF. Example
				// 2x2, pixel (1,1): red 127, green 127, blue 3*255/4=191 gives 0xFF7F7FBF.
				arr[y*width+x] = ((x*255/width)<<16) - (1<<24) + ((y*255/height)<<8) + ((y*width+x)*255/(width*height));
			}
		// Marks are an eighth of the width by a third of the height. Red is top-left, green
		// top-right, blue bottom-left, and the bottom-right corner keeps the gradient. Widths
		// below 8 or heights below 3 give no marks.
		final int smallWidth = width/8;
		final int smallHeight = height/3;
		for(int y=0; y<smallHeight; y++)
			for(int x=0; x<smallWidth; x++)
			{
				arr[y*width+x] = Color.RED;
				arr[(height-1-y)*width+x] = Color.BLUE;
				arr[y*width+(width-1-x)] = Color.GREEN;
			}
		final Bitmap bm = Bitmap.createBitmap(arr, width, height, Bitmap.Config.ARGB_8888);
		if(ContactUtil.DEBUG_PORTRAIT)
			Log.e("cs","Created random image (" + width + "x" + height + "), corners " + smallWidth + "x" + smallHeight + ", ints=" + (width*height)+", bytes=" + bm.getByteCount());
		return bm;
	}
	/**
	 * Returns true if we have a low-resolution image available.
	 */
	public boolean hasLowResImage() {
		if(this.lowResImage==null)
			return false;
		// A zero byte count counts as no image.
		if(this.lowResImage.getByteCount()<=0)
			return false;
		return true;
	}
	/**
	 * Returns true if we have a high-resolution image available.
	 */
	public boolean hasHighResImage() {
		if(this.highResImage==null)
			return false;
		if(this.highResImage.getByteCount()<=0)
			return false;
		return true;
	}
	/**
	 * Returns a new bitmap object which is a copy of the input but scaled to the given
	 * width in pixels, keeping the aspect ratio.
	 */
	public static Bitmap getScaledImage(Bitmap image, int newWidth) {
		// The factor comes from the width alone and is applied to both axes. Example: 200x100 to
		// newWidth 50 gives 0.25, so 50x25.
		final double factor = ((double)newWidth)/image.getWidth();
		final float fFactor = (float) factor;
		final Matrix mat = new Matrix();
		mat.setScale(fFactor, fFactor, 0f, 0f);
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mat, true);
	}
	/**
	 * Returns how different the content of two equally sized images is.
	 * 0 means identical, 1 means completely different.
	 */
	public static double getImageDifference(Bitmap image1, Bitmap image2) {
		final int width1 = image1.getWidth();
		final int height1 = image1.getHeight();
		final int width2 = image2.getWidth();
		final int height2 = image2.getHeight();
		if(width1!=width2 || height1!=height2) {
			// differently sized images count as completely different
			return 1.0;
		}
		final int width = width1;
		final int height = height1;
		double weightedAveragedChange = 0;
		for(int y=0; y<height; y++)
			for(int x=0; x<width; x++) {
				final int color1 = image1.getPixel(x, y);
				final int color2 = image2.getPixel(x, y);
				// Each channel is subtracted in place and shifted down afterwards, giving 0..255.
				// Alpha is ignored.
				final int redDiff = Math.abs((color1&0x00FF0000)-(color2&0x00FF0000))>>16;
				final int greenDiff = Math.abs((color1&0x0000FF00)-(color2&0x0000FF00))>>8;
				final int blueDiff = Math.abs((color1&0x000000FF)-(color2&0x000000FF));
				final int maxDiff = Math.max(redDiff, Math.max(greenDiff, blueDiff));
				// the difference of a pixel is in between 0 and 1
				final double incrementFraction = maxDiff / 255.0;
				weightedAveragedChange += incrementFraction;
			}
		// The result is the mean of each pixel's largest channel difference divided by 255. It is
		// 1.0 only if every pixel differs by 255 in some channel, and 0x0 images give 0/0, i.e.
		// NaN.
		weightedAveragedChange /= ((double)width*height);
		return weightedAveragedChange;
	}

	public static String getSizeText(Bitmap bm) {
		if(bm==null)
			return "0x0";
		return bm.getWidth() + "x" + bm.getHeight();
	}
	/**
	 * Cuts the input avatar image to a square, starting a quarter of the excess
	 * length into the longer side.
	 */
	public static Bitmap getSquareImage(Bitmap image) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final Bitmap ret;
		if(width<height) {
			// The offset is a quarter of the excess, so the crop leans towards the top or left.
			// Example 100x200: offset 25 keeps rows 25..124.
			ret = Bitmap.createBitmap(image, 0, (height-width)/4, width, width);
		} else if(height<width) {
			ret = Bitmap.createBitmap(image, (width-height)/4, 0, height, height);
		} else {
			// A square input is returned as the same object, not a copy.
			ret = image;
		}
		return ret;
	}
	/**
	 * Crops the input image to a square and resizes it if necessary in order to end
	 * up with a square image with not more than maxSize pixels in each direction.
	 */
	public static Bitmap getResizedSquareImage(Bitmap image, int maxSize) {
		// Returns the input itself when it is square and no wider than maxSize. Downscaling runs
		// without filtering.
		Bitmap ret = image;
		if(ret.getHeight()!=ret.getWidth()) {
			ret = getSquareImage(image);
		}
		if(ret.getWidth()>maxSize) {
			ret = Bitmap.createScaledBitmap(ret, maxSize, maxSize, false);
		}
		return ret;
	}
	
}
