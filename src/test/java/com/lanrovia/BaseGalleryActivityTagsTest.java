/*
 * Puts another app's keyword, one holding an ampersand, into a JPEG's XMP and scans it. It then
 * adds a tag through NewTagActivity and checks both the stored tags and the keywords read back
 * from the file.
 */
package com.lanrovia;

import com.lanrovia.fullimage.NewTagActivity;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.MediaScanner;
import com.seltatra.lanrovia.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import media.xmp.XmpInserter;
import media.xmp.jpeg.JpegXmpWriter;

import static com.lanrovia.AppState.idle;
import static com.lanrovia.fullimage.NewTagActivityTest.createTagAndApply;
import static com.lanrovia.fullimage.NewTagActivityTest.open;
import static com.lanrovia.fullimage.NewTagActivityTest.stored;
import static com.lanrovia.fullimage.NewTagActivityTest.writeTagsToFiles;
import static com.lanrovia.fullimage.NewTagActivityTest.xmp;
import static org.junit.Assert.assertEquals;

/** The XMP packet that BaseGalleryActivity builds when the tag editor writes tags into files. */
@RunWith(RobolectricTestRunner.class)
public class BaseGalleryActivityTagsTest {

    @Rule public final AppState appState = new AppState();

    @Before
    public void writeTagsToFilesOnTheDevice() {
        AppPrefs.setFlag("show_tag_help", true);
        // With tags also written into files, applying a tag rewrites the photo's XMP.
        writeTagsToFiles(true);
    }

    @Test
    public void tagsReadFromAnotherAppsXmpAreWrittenBackWellFormed() throws Exception {
        File photo = TestMedia.image("Work", "a.jpg", 40, 30);
        // Another app's keywords, one holding a character XML escapes.
        ByteArrayOutputStream tagged = new ByteArrayOutputStream();
        // The new file is built in memory first: opening a FileOutputStream truncates the photo,
        // so it can't be written while it is still being read.
        try (FileInputStream in = new FileInputStream(photo)) {
            XmpInserter.insert(in, tagged, new JpegXmpWriter("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                    + "<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:subject><rdf:Bag><rdf:li>R&amp;D</rdf:li></rdf:Bag></dc:subject>"
                    + "</rdf:Description></rdf:RDF></x:xmpmeta>"));
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(tagged.toByteArray());
        }
        // Scanning reads the keyword into the store, where the XML escape comes back as plain R&D.
        MediaScanner.scanFileOrDirectory(photo.getParentFile(), null, null, false);
        assertEquals(Arrays.asList("R&D"), stored(photo));

        NewTagActivity activity = open(photo.getParent());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_new_tag));
        // Runs what opening the add-tag screen posted, before the tag is created.
        idle(10);
        createTagAndApply("Beach");
        assertEquals(Arrays.asList("Beach", "R&D"), stored(photo));
        // The file's packet lists both tags and favorite=0, so the ampersand keyword survived
        // being written back.
        assertEquals(Arrays.asList("Beach", "R&D", "favorite=0"), xmp(photo));
    }
}
