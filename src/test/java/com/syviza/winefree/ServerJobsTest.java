/*
 * Runs the screens that talk to the wine server against a local WineServer, which is started
 * before each test and stopped after it. Tests seed the server with plain GET requests or through
 * the app's own uploads, and fake barcode scans by calling onActivityResult directly. They poll
 * with waitFor because lookups, uploads and downloads finish on background threads. State is
 * shared through the app's databases, the server's stored data and the image folder under target,
 * and the barcode travels in the text3 column.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import server.WineServer;

import static com.syviza.winefree.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that go through the wine server, against its stand-in on the port the build reserved. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest
{
    private WineServer server;
    private final File images = new File("target/test-images");

    @Before
    public void startServer() throws Exception
    {
        // The app must be built against a loopback URL, so no test reaches an outside server.
        assertTrue(Main.SERVER_URL.startsWith("http://127.0.0.1:"));
        images.mkdirs();
        // The port comes from the wine.port system property, and images are served from the
        // absolute path of the folder created above.
        server = new WineServer(Integer.getInteger("wine.port"), images.toPath().toAbsolutePath());
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private static void get(String query) throws Exception
    {
        // Opening and closing the stream is enough to send the request; the response body is
        // ignored.
        new URL(Main.SERVER_URL + query).openStream().close();
    }

    private static void scan(Activity screen, String code)
    {
        // Every screen gets the same request code and extras. Each instanceof check stands alone,
        // so only the matching screen receives the result and any other screen type gets nothing.
        Intent result = new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "UPC_A");
        if (screen instanceof ItemEdit) ((ItemEdit) screen).onActivityResult(49374, Activity.RESULT_OK, result);
        if (screen instanceof WishEdit) ((WishEdit) screen).onActivityResult(49374, Activity.RESULT_OK, result);
        if (screen instanceof Bulk) ((Bulk) screen).onActivityResult(49374, Activity.RESULT_OK, result);
        if (screen instanceof Search) ((Search) screen).onActivityResult(49374, Activity.RESULT_OK, result);
    }

    private static String lookedUp(Activity screen, String code) throws InterruptedException
    {
        ((android.widget.TextView) screen.findViewById(R.id.msg_barcode)).setText("");
        scan(screen, code);
        waitFor(() -> text(screen, R.id.msg_barcode).length() > 0);
        return text(screen, R.id.msg_barcode);
    }

    private static Object varietalOf(Activity screen)
    {
        return ((Spinner) screen.findViewById(R.id.varietal)).getSelectedItem();
    }

    @Test
    public void aFoundBarcodeFillsTheWineAndWarnsOfADuplicate() throws Exception
    {
        get("share?name=Estate&year=2015&varietal=" + varietal("Merlot") + "&rating=4.0&note=&code=012345678905");
        // A cellar wine that carries the same barcode makes the edit screen warn of a duplicate
        // after it fills in the server's data.
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        db.createNote("Estate", "p1", 0, -1, -1, "", 1, -1, "", "", "", "", "012345678905", -1, -1);
        db.close();
        ItemEdit edit = start(ItemEdit.class);
        assertEquals("Barcode found", lookedUp(edit, "012345678905"));
        assertEquals("Estate", text(edit, R.id.name));
        assertEquals("2015", text(edit, R.id.year));
        assertEquals("Merlot", varietalOf(edit));
        assertTrue(text(edit, R.id.status).startsWith("This wine is already in your collection"));

        // The wish list editor uses the same lookup and also fills in the name and varietal.
        WishEdit wish = start(WishEdit.class);
        assertEquals("Barcode found", lookedUp(wish, "012345678905"));
        assertEquals("Estate", text(wish, R.id.name));
        assertEquals("Merlot", varietalOf(wish));
    }

    @Test
    public void anUnknownBarcodeCanBeAddedUnderTheTypedName() throws Exception
    {
        ItemEdit edit = start(ItemEdit.class);
        assertEquals("Barcode not found", lookedUp(edit, "99999999"));
        click(edit, R.id.barcode_add);
        // Adding needs a typed name. Without one, a dialog asks for it and nothing is sent.
        assertEquals("Please enter a wine name", shadowOf(dialog()).getMessage().toString());
        type(edit, R.id.name, "Hillside Red");
        click(edit, R.id.barcode_add);
        waitFor(() -> text(edit, R.id.msg_barcode).equals("Barcode added"));

        // Looking the code up again from another screen shows that the add reached the server and
        // comes back under the typed name.
        WishEdit wish = start(WishEdit.class);
        assertEquals("Barcode found", lookedUp(wish, "99999999"));
        assertEquals("Hillside Red", text(wish, R.id.name));
    }

    @Test
    public void withNoServerTheLookupSaysSo() throws Exception
    {
        server.stop();
        ItemEdit edit = start(ItemEdit.class);
        assertEquals("Unable to connect to server", lookedUp(edit, "012345678905"));
        // A server is started again so that stopServer has one to close.
        server = new WineServer(Integer.getInteger("wine.port"), images.toPath());
    }

    @Test
    public void searchByScannedBarcode()
    {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        db.createNote("Estate", "p1", 0, -1, -1, "", 1, -1, "", "", "", "", "555555", -1, -1);
        db.close();
        addWine("Valley", 0, -1, -1, 1, -1);
        Search search = start(Search.class);
        // No waitFor is needed here because the search runs against the local database straight
        // away. It matches the barcode column, so Valley, which has no barcode, is left out.
        scan(search, "555555");
        assertEquals(Collections.singletonList("Estate "), rows(next(search, MySearch.class)));
    }

    @Test
    public void bulkScanAddsFoundSkipsDuplicatesAndTakesANameForUnknown() throws Exception
    {
        get("share?name=Estate&year=2015&varietal=" + varietal("Merlot") + "&code=11111111");
        Bulk bulk = start(Bulk.class);
        // The log grows with each scan. The first scan of a known code adds the wine, the same
        // code again is skipped as a duplicate, and an unknown code asks for a name.
        scan(bulk, "11111111");
        waitFor(() -> text(bulk, R.id.txt_log).contains("Successfully added"));
        scan(bulk, "11111111");
        waitFor(() -> text(bulk, R.id.txt_log).contains("NOT ADDED"));
        scan(bulk, "22222222");
        waitFor(() -> text(bulk, R.id.txt_log).contains("Wine not found"));
        type(bulk, R.id.txt_name, "Valley White");
        click(bulk, R.id.btn_add);
        // Two wines are added (the found one and the named unknown one) and one is skipped. The
        // unknown wine keeps year -1 because only its name was given.
        assertEquals("Wine added: 2  Wine skipped: 1", text(bulk, R.id.header));
        assertEquals(Arrays.asList("Estate", "Valley White"), wines("name"));
        assertEquals(Arrays.asList("2015", "-1"), wines("year"));
        assertEquals(Arrays.asList("11111111", "22222222"), wines("text3"));
    }

    @Test
    public void shareSendsTheReviewThenGoesHome() throws Exception
    {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        long id = db.createNote("Estate", "p1", varietal("Merlot"), 2015, 4, "Dark fruit", 1, -1, "", "", "", "", "33333333", -1, -1);
        db.close();
        ItemEdit edit = start(ItemEdit.class, new Intent(RuntimeEnvironment.getApplication(), ItemEdit.class).putExtra("_id", id));
        click(edit, R.id.share);
        // Sharing finishes in the background and relabels the button Home; the second click then
        // goes to Main.
        waitFor(() -> text(edit, R.id.share).equals("Home"));
        assertEquals("Your rating & note have been shared", text(edit, R.id.status));
        click(edit, R.id.share);
        next(edit, Main.class);

        ItemEdit lookup = start(ItemEdit.class);
        assertEquals("Barcode found", lookedUp(lookup, "33333333"));
        // When looked up afterwards, the shared name comes back joined with its varietal.
        assertEquals("Estate Merlot", text(lookup, R.id.name));
        assertEquals("2015", text(lookup, R.id.year));
    }

    @Test
    public void backupThenRestoreOnAnEmptyCellarThenDelete() throws Exception
    {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        // The backquotes here, the vertical bar in the wish note and the non-ASCII name typed
        // later must all survive the export and restore unchanged.
        db.createNote("Estate", "p1", varietal("Merlot"), 2015, 4, "Dark fruit", 3, 12.5f,
                "France`Shop``Rack 2", "Bordeaux", "Chateau", "", "44444444", 2030, 7);
        db.createNote("Valley", "p2", 0, -1, -1, "", -1, -1, "", "", "", "", "", -1, -1);
        db.close();
        WishDb wish = new WishDb(RuntimeEnvironment.getApplication()).open();
        wish.createNote("Later", "w1", varietal("Syrah"), 2018, 3, "Try it | soon", "55555555", -1);
        wish.close();
        // The countries are read before the export so they can be compared after each restore.
        java.util.List<String> before = wines("country");

        ExportServer export = start(ExportServer.class);
        click(export, R.id.export_send);
        // Sending without a name shows a dialog instead of exporting.
        assertEquals("Please enter a Name", shadowOf(dialog()).getMessage().toString());
        type(export, R.id.export_name, "Jo Łukasz");
        type(export, R.id.export_email, "jo+wine@example.org");
        click(export, R.id.export_send);
        waitFor(() -> text(export, R.id.status).length() > 0);
        assertEquals("2 wines successfully exported\n1 wish list wines exported", text(export, R.id.status));

        // Deleting both database files leaves an empty cellar and wish list for the first restore.
        RuntimeEnvironment.getApplication().deleteDatabase("wine.db");
        RuntimeEnvironment.getApplication().deleteDatabase("wish.db");
        // The second round restores over data that was already restored, and the checks still find
        // exactly two wines and one wish, so a restore doesn't add to what is already there.
        for (int round = 0; round < 2; round++)
        {
            Restore restore = restoreList();
            restoreRow(restore).findViewById(R.id.restore).performClick();
            // The restore runs in the background and ends by starting Main. peek leaves the intent
            // in place for next() to take.
            waitFor(() -> shadowOf(restore).peekNextStartedActivity() != null);
            next(restore, Main.class);
            assertEquals(Arrays.asList("Estate", "Valley"), wines("name"));
            assertEquals(before, wines("country"));
            // int1 carries the drink-by year, and both 2030 and the unset -1 come back as stored.
            assertEquals(Arrays.asList("2030", "-1"), wines("int1"));
            assertEquals(Collections.singletonList("2018 Later Syrah"), rows(start(Wishlist.class)));
        }

        Restore restore = restoreList();
        // A second list, loaded before the delete, still shows the backup that is about to be
        // removed.
        Restore stale = restoreList();
        restoreRow(restore).findViewById(R.id.delete).performClick();
        assertEquals("Confirm Delete", dialogTitle());
        confirm();
        // After the confirm the only backup is gone, so the first list reports that none are
        // found.
        waitFor(() -> text(restore, R.id.note).startsWith("No backups found"));

        // The deleted backup can't be downloaded any more: that restore fails, and says so.
        restoreRow(stale).findViewById(R.id.restore).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Unable to import."));
        // The failed restore starts no screen.
        assertNull(shadowOf(stale).peekNextStartedActivity());
    }

    @Test
    public void anExportTheServerRefusesIsShownAsAFailure() throws Exception
    {
        server.stop();
        // A server on the same loopback port that answers every request with status 500 and no
        // body.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("wine.port")), 0);
        refusing.createContext("/", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
        refusing.start();
        try
        {
            ExportServer export = start(ExportServer.class);
            type(export, R.id.export_name, "Jo Smith");
            type(export, R.id.export_email, "jo@example.org");
            click(export, R.id.export_send);
            waitFor(() -> text(export, R.id.status).length() > 0);
            // The status shows the HTTP status line of the refused upload.
            assertEquals("Unable to export:\nHTTP/1.1 500 Internal Server Error", text(export, R.id.status));
        }
        finally
        {
            // Stopped here because stopServer only stops the WineServer.
            refusing.stop(0);
        }
    }

    private static Restore restoreList() throws InterruptedException
    {
        Restore restore = start(Restore.class);
        // The name typed for the export is filled in on the restore screen, and the list is
        // fetched for that name.
        assertEquals("Jo Łukasz", text(restore, R.id.import_name));
        click(restore, R.id.import_send);
        ListView list = restore.findViewById(R.id.listv);
        // The list is filled once the download finishes; a missing or empty adapter means it
        // hasn't finished yet.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return restore;
    }

    private static android.view.View restoreRow(Restore restore)
    {
        ListView list = restore.findViewById(R.id.listv);
        // Builds row 0 through the adapter, as the list would, so its views can be clicked without
        // a layout pass.
        android.view.View row = list.getAdapter().getView(0, null, list);
        // The title counts the 2 wines and 1 wish list wine from this test's export.
        assertTrue(rowTitle(row), rowTitle(row).startsWith("2 wines and 1 wishlist wines backed up on "));
        return row;
    }

    private static String rowTitle(android.view.View row)
    {
        return ((android.widget.TextView) row.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void aWineWithASkuShowsItsThumbnail() throws Exception
    {
        // Writes an 8×6 JPEG named after the value 42 passed as the last createNote argument
        // below; the screen loads it from the server's image folder.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(images, "42.jpg"));
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        long id = db.createNote("Estate", "p1", 0, -1, -1, "", 1, -1, "", "", "", "", "", -1, 42);
        db.close();
        ItemView view = start(ItemView.class, new Intent(RuntimeEnvironment.getApplication(), ItemView.class).putExtra("_id", id));
        ImageView thumbnail = view.findViewById(R.id.thumbnail);
        // The image arrives in the background and the view becomes visible once it is set. A width
        // of 8 shows that the loaded image is the file written above.
        waitFor(() -> thumbnail.getVisibility() == ImageView.VISIBLE);
        assertEquals(8, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }
}
