/*
 * Loads one image into the editor, lets the user draw on it and writes a JPEG copy with the
 * drawing on it. onCreate turns the extra into imageUri and decodes it through loadBitmap, which
 * reads the size first, samples the image down by a power of two and then turns it upright using
 * orientation; if that fails, the activity closes. save takes the editor's bitmap, redraws the
 * brush layer onto a mutable copy in image pixels, chooses the file through filePath and
 * newFileBeside, writes it and passes its path to MediaScanner. save relies on imageUri, which
 * onCreate sets before the Save button is wired.
 */
package seltatra.com.lanrovia.imageeditor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanrovia.utils.MediaScanner;
import com.lanrovia.utils.PureUtils;
import com.seltatra.lanrovia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import seltatra.com.lanrovia.imageeditor.photoeditor.BitmapCallback;
import seltatra.com.lanrovia.imageeditor.photoeditor.PhotoEditorView;

/**
 * The in-app image editor. It shows one image on a PhotoEditorView, the user draws on it with the
 * brush, and Save writes the image with the strokes as a new JPEG beside the original (a content
 * URI without a file path saves into the capture folder), adds it to its album and closes.
 * Started with a file path or a file:/content: URI string; an image that cannot be read closes it.
 */
public class EditImageActivity extends AppCompatActivity
{
    /**
     * Intent extra key, shared by start and onCreate.
     */
    private static final String EXTRA_IMAGE = "image";

    /**
     * Longest side of the image in the editor. Bigger images are decoded at a power-of-two sample
     * size, so the saved copy is at most this size.
     */
    private static final int MAX_SIZE = 2048;

    /**
     * Holds the image view and the brush layer; set in onCreate before anything reads it.
     */
    private PhotoEditorView editorView;
    /**
     * Always a file: or content: URI once onCreate gets past its checks; save reads it to choose
     * where to write.
     */
    private Uri imageUri;

    /**
     * The image is passed as a string, either a plain path or a URI, and onCreate tells the two
     * apart.
     */
    public static void start(Activity activity, String image)
    {
        Intent intent = new Intent(activity, EditImageActivity.class);
        intent.putExtra(EXTRA_IMAGE, image);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);
        editorView = findViewById(R.id.photo_editor_view);

        String image = getIntent().getStringExtra(EXTRA_IMAGE);
        Bitmap bitmap = null;
        if (image != null)
        {
            // A plain path has no scheme.
            imageUri = Uri.parse(image);
            if (imageUri.getScheme() == null)
            {
                // e.g. "/x/a.jpg" becomes a file: URI, so both kinds of input are opened through
                // the ContentResolver.
                imageUri = Uri.fromFile(new File(image));
            }
            bitmap = loadBitmap(imageUri);
        }
        // Covers a missing extra as well as an image that cannot be decoded.
        if (bitmap == null)
        {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        editorView.getSource().setImageBitmap(bitmap);
        // The brush layer is made visible so touches start drawing at once.
        editorView.getBrushDrawingView().setVisibility(View.VISIBLE);

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                save();
            }
        });
    }

    /**
     * Decodes the image at most MAX_SIZE on its longest side, turned upright as its EXIF
     * orientation says. Null when it cannot be read.
     */
    private Bitmap loadBitmap(Uri uri)
    {
        try
        {
            // First pass: inJustDecodeBounds reads only the size and returns no bitmap, so a huge
            // image costs no memory here.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            // A size that is zero or unknown means the stream is not a decodable image.
            if (options.outWidth <= 0 || options.outHeight <= 0)
            {
                return null;
            }
            int sampleSize = 1;
            // Integer division; a 5000x3000 image gives 5000 > 2048, so 2, then 2500 > 2048, so 4,
            // then 1250 fits, so it decodes at about 1250x750.
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIZE)
            {
                sampleSize *= 2;
            }
            // New options, because inJustDecodeBounds must not carry over into the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null)
            {
                return null;
            }

            // The EXIF data is read from a fresh stream in orientation, after the pixels are
            // decoded.
            Matrix matrix = orientation(uri);
            // With no turn or mirror, the decoded bitmap is returned as it is and no copy is made.
            if (matrix.isIdentity())
            {
                return bitmap;
            }
            // createBitmap applies the rotation or mirror and sets the result at the origin; the
            // last argument filters the pixels while they are turned.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        catch (IOException | RuntimeException e)
        {
            // An unreadable URI, a failed stream or a decode error all become null, which makes
            // onCreate close.
            return null;
        }
    }

    /**
     * The turn (and mirror) that makes the image upright by its EXIF orientation; none when the
     * image has no readable EXIF.
     */
    private Matrix orientation(Uri uri)
    {
        // Starts as the identity, which is also what comes back when reading fails partway.
        Matrix matrix = new Matrix();
        try
        {
            InputStream in = getContentResolver().openInputStream(uri);
            ExifInterface exif = new ExifInterface(in);
            in.close();
            // The mirror is applied before the rotation, because postRotate adds to what postScale
            // has already set.
            if (exif.isFlipped())
            {
                matrix.postScale(-1, 1);
            }
            // 0, 90, 180 or 270 degrees; a rotation of 0 keeps the matrix the identity unless it
            // was mirrored.
            matrix.postRotate(exif.getRotationDegrees());
        }
        catch (IOException | RuntimeException e)
        {
            // No EXIF: the image is shown as stored.
        }
        return matrix;
    }

    /**
     * The image with the brush strokes on it, at the size of the decoded image: the strokes are
     * drawn through the inverse of the matrix that fits the image into the view.
     */
    private void save()
    {
        editorView.getBitmapAsync(new BitmapCallback()
        {
            @Override
            public void onBitmapReady(Bitmap bitmap)
            {
                // The copy is mutable and ARGB_8888, which a Canvas needs to draw on it; a Canvas
                // over an immutable bitmap throws.
                Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(result);
                ImageView source = editorView.getSource();
                Drawable drawable = source.getDrawable();
                // The image matrix maps drawable pixels to view coordinates; its inverse maps the
                // brush layer's view coordinates back to drawable pixels.
                Matrix toImage = new Matrix();
                source.getImageMatrix().invert(toImage);
                // Then scales drawable pixels to the result's pixels; the ratio is 1 when the
                // result has the drawable's own size.
                toImage.postScale(result.getWidth() / (float) drawable.getIntrinsicWidth(),
                        result.getHeight() / (float) drawable.getIntrinsicHeight());
                canvas.concat(toImage);
                // Drawing the brush view through this transform puts every stroke on the image
                // pixels it covered on screen.
                editorView.getBrushDrawingView().draw(canvas);

                // A content: URI with no path column gives null here, which sends the file to the
                // capture folder.
                File file = newFileBeside(filePath(imageUri));
                try
                {
                    OutputStream out = new FileOutputStream(file);
                    // The output is always JPEG, whatever format the original had, which is why
                    // newFileBeside always uses ".jpg".
                    result.compress(Bitmap.CompressFormat.JPEG, PureUtils.jpegQuality, out);
                    out.close();
                }
                catch (IOException e)
                {
                    // The activity stays open, so the user can try Save again.
                    Toast.makeText(EditImageActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Registers the new file so it appears in its album.
                MediaScanner.addPhotoToLibrary(file.getAbsolutePath(), null);
                Toast.makeText(EditImageActivity.this, getString(R.string.edit_image_saved, file.getName()), Toast.LENGTH_SHORT).show();
                // Closes only after a successful write.
                finish();
            }
        });
    }

    /**
     * The file path of a file: URI, or the MediaStore path of a content: URI; null when it has none.
     */
    private String filePath(Uri uri)
    {
        // A file: URI already carries its path.
        if ("file".equalsIgnoreCase(uri.getScheme()))
        {
            return uri.getPath();
        }
        String path = null;
        try
        {
            // Asks the provider for the DATA column of the URI.
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // Only the first row is read; a row whose column holds null also gives null.
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        }
        catch (RuntimeException e)
        {
            // Providers without a path column
        }
        // Null sends save to the capture folder through newFileBeside.
        return path;
    }

    /**
     * "name_edited.jpg" in the original's folder, or "name_edited_2.jpg" and so on when taken.
     * Without an original path, a new file in the capture folder.
     */
    private static File newFileBeside(String originalPath)
    {
        if (originalPath == null)
        {
            // Uses only the path of the capture URI from PureUtils.
            return new File(PureUtils.createCaptureUri().getPath());
        }
        File original = new File(originalPath);
        String name = original.getName();
        // Example: "IMG_1.png" gives base "IMG_1_edited". A name that starts with a dot, such as
        // ".hidden", keeps its whole name, because dot must be above 0.
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name) + "_edited";
        File file = new File(original.getParentFile(), base + ".jpg");
        // Counts up from 2 until a name is free: "IMG_1_edited.jpg", then "IMG_1_edited_2.jpg",
        // then "_3" and so on.
        for (int i = 2; file.exists(); i++)
        {
            file = new File(original.getParentFile(), base + "_" + i + ".jpg");
        }
        return file;
    }
}
