/*
 * Robolectric tests of the marketplace that drive the seller, offer, search and details screens
 * and check the results against the marketplace server over HTTPS. The static helpers set up what
 * the tests share: a registered user and phone number, offers posted straight to the server, files
 * in the cache directory for pickers, and a get that turns any failed request into "". Each test
 * moves from one screen to the next by building the activity from the Intent the previous screen
 * started. Server writes are asynchronous, so checks poll with Stubs.await and a timeout rather
 * than asserting at once. After each test Stubs.quiesce runs.
 */
package com.misatix.android.get2coin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MarketTest {

    @After
    public void quiesce() throws InterruptedException {
        // Runs after every test, pass or fail, so background work from one test cannot leak into
        // the next.
        Stubs.quiesce();
    }

    /** An offer as ServiceActivity uploads it, through the app's request helper. */
    static void offer(String id, String seller, String title, String category, String tags) throws Exception {
        // The fields mirror a ServiceActivity upload; media lists are empty strings and
        // lastmodified is in seconds, so 1,700,000,000,000 ms becomes 1,700,000,000.
        JSONObject service = new JSONObject().put("id", id).put("seller", seller).put("title", title)
                .put("category", category).put("searchtags", tags).put("description", "A service: " + title)
                .put("price", 12.5).put("fixprice", true).put("images", "").put("videos", "").put("documents", "")
                .put("lastmodified", System.currentTimeMillis() / 1000);
        // Fails the calling test at once if the server does not answer 200, so later polling never
        // waits on an offer that was never stored.
        assertEquals(200, SellerActivity.SendHttpsRequest("https://www.media-server.example/function45806/put_service.php",
                service.toString().getBytes(StandardCharsets.UTF_8), null).statusCode);
    }

    /** A one-page PDF, as a document picker returns it. */
    static final String PDF = "%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n";

    static android.net.Uri file(String name, byte[] content) throws Exception {
        // Writes into the app's cache directory; a second call with the same name overwrites the
        // earlier content.
        java.io.File file = new java.io.File(App.getContext().getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), content);
        return android.net.Uri.fromFile(file);
    }

    /** The marketplace server's answer, "" when it has none. */
    static String get(String query) {
        // Callers poll this with contains or isEmpty, so a non-200 status or an exception counts
        // as "not there yet" instead of failing.
        try {
            App.HttpsResponse answer = SellerActivity.SendHttpsRequest("https://www.seller-api.example/function45806/" + query, null, null);
            return answer.statusCode == 200 ? new String(answer.retData, StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** The seller screen as the home screen opens it, for a user with a registered number. */
    static SellerActivity openSeller() throws Exception {
        // The seller screen expects a registered user and a stored phone number before it opens.
        Stubs.registerUser(WalletTest.ME);
        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", "00491701234567");
        FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
        home.onSeller(null);
        // The seller screen is built from the Intent that Stubs.started yields for the home
        // screen, so it starts as the app would start it.
        return Robolectric.buildActivity(SellerActivity.class, Stubs.started(home, SellerActivity.class)).setup().get();
    }

    static void select(android.app.Activity screen, int spinner, int position) {
        ((android.widget.Spinner) screen.findViewById(spinner)).setSelection(position);
        // Idling the main looper runs the Spinner's selection listener now, so a category pick has
        // taken effect before the subcategory spinner is used.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void type(android.app.Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The row of the seller's own offer list that shows the title. */
    static android.view.ViewGroup row(android.widget.LinearLayout services, String title) {
        // Scans the rows in display order and returns the first whose first child's text contains
        // the title.
        for (int i = 0; i < services.getChildCount(); i++) {
            android.view.ViewGroup row = (android.view.ViewGroup) services.getChildAt(i);
            if (((android.widget.TextView) row.getChildAt(0)).getText().toString().contains(title))
                return row;
        }
        // Null when no row matches, which lets callers poll until the list has loaded.
        return null;
    }

    @Test
    public void editAndUploadTheSellerProfile() throws Exception {
        // The profile is filled across parts: onContinue1 shows part1, a second onContinue1 moves
        // to part2, and onContinue2 uploads.
        SellerActivity seller = openSeller();
        type(seller, R.id.firstName, "Ada");
        type(seller, R.id.lastName, "Lovelace");
        type(seller, R.id.description, "Analytical engines");
        seller.onContinue1(null);
        // The first onContinue1 reveals part1 of the form.
        assertEquals(android.view.View.VISIBLE, seller.findViewById(R.id.part1).getVisibility());
        seller.onAddLanguage(null);
        // The assertions below expect language position 1 to be the first key of the raw languages
        // resource and level position 4 to be stored as ":4".
        select(seller, R.id.language, 1);
        select(seller, R.id.level, 4);
        // a second language at the same level
        seller.onAddLanguage(null);
        select(seller, R.id.language, 2);
        select(seller, R.id.level, 4);
        seller.onContinue1(null);
        assertEquals(android.view.View.VISIBLE, seller.findViewById(R.id.part2).getVisibility());

        // a skill's name takes no separator, before any occupation too
        seller.onAddSkill(null);
        // Typing a name with a colon leaves the field empty, because a colon separates name and
        // level in the stored "Maths:3".
        type(seller, R.id.skillName, "Maths:3");
        assertEquals("", ((EditText) seller.findViewById(R.id.skillName)).getText().toString());
        seller.onCancelSkill(null);
        // two occupations of one category
        seller.onAddOccu(null);
        // Category and subcategory position 1 are expected to give the first child of the first
        // category, position 2 the second child.
        select(seller, R.id.category, 1);
        select(seller, R.id.subcategory, 1);
        seller.onAddOccu(null);
        select(seller, R.id.category, 1);
        select(seller, R.id.subcategory, 2);
        seller.onAddSkill(null);
        type(seller, R.id.skillName, "Maths");
        // Level position 3 becomes the ":3" in "Maths:3".
        select(seller, R.id.skillLevel, 3);
        seller.onOKSkill(null);
        seller.onAddEdu(null);
        // Fills all five education fields, with values made from the field ids.
        for (int field : new int[]{R.id.edu0, R.id.edu1, R.id.edu2, R.id.edu3, R.id.edu4})
            type(seller, field, "x" + field);
        seller.onOKEdu(null);
        // the profile of the additional number
        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNrAdd", "5557778889");
        seller.onProfileChoice(null);
        ContactTest.chooseMenu(R.string.secondaryProfile);
        seller.onContinue2(null);
        // The upload is asynchronous, so the test polls the server until the last name appears.
        Stubs.await("the upload", 10000, () -> get("get_seller.php?seller=" + WalletTest.ME).contains("Lovelace"));
        JSONObject profile = new org.json.JSONArray(get("get_seller.php?seller=" + WalletTest.ME)).getJSONObject(0);
        String firstLanguage = new JSONObject(new String(
                seller.getResources().openRawResource(R.raw.languages).readAllBytes(), StandardCharsets.UTF_8)).keys().next();
        // Only the language key is looked up; the first language in the resource with level 4
        // gives e.g. "en:4".
        assertEquals(firstLanguage + ":4", profile.getJSONArray("languages").getString(0));
        assertEquals(2, profile.getJSONArray("languages").length());
        assertEquals(FunctionChoiceActivity.categories.children.get(0).children.get(0).key, profile.getJSONArray("occupation").getString(0));
        assertEquals(FunctionChoiceActivity.categories.children.get(0).children.get(1).key, profile.getJSONArray("occupation").getString(1));
        assertEquals("Maths:3", profile.getJSONArray("skills").getString(0));
        // Set because the secondary-profile menu item was chosen before the upload.
        assertEquals(true, profile.getBoolean("issecondaryprofile"));
    }

    @Test
    public void createAnOfferWithItsMediaThenEditAndDeleteIt() throws Exception {
        SellerActivity seller = openSeller();
        seller.onAddService(null);
        // The offer screen is opened with the Intent the seller screen started, as the app would
        // open it.
        ServiceActivity service = Robolectric.buildActivity(ServiceActivity.class, Stubs.started(seller, ServiceActivity.class)).setup().get();
        // A random suffix keeps the title unique, so later lookups by title find only this test's
        // offer.
        String title = "Portrait " + XMPPTransfer.getNewIdent().substring(0, 8);
        type(service, R.id.serviceTitle, title);
        service.onContinue1(null);
        assertEquals(android.view.View.VISIBLE, service.findViewById(R.id.part1).getVisibility());
        // Category position 2 and subcategory position 1 are checked below as children index 1 and
        // its first child.
        select(service, R.id.category, 2);
        select(service, R.id.subcategory, 1);
        // Space-separated tags are expected to come back from the server comma-separated,
        // "oil,canvas".
        type(service, R.id.searchTags, "oil canvas");
        service.onContinue1(null);
        type(service, R.id.description, "An oil portrait");
        type(service, R.id.price, "40");
        service.onContinue2(null);

        // a photo from the gallery, and two PDFs picked at once
        service.onImage0(service.findViewById(R.id.image0));
        // A small solid PNG made in memory stands in for the gallery image.
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // The photo is fed straight to onActivityResult with the Intent carrying the file Uri.
        service.onActivityResult(1901, android.app.Activity.RESULT_OK, new Intent().setData(file("photo.png", png.toByteArray())));
        service.onDoc0(service.findViewById(R.id.doc0));
        android.content.ClipData pdfs = android.content.ClipData.newRawUri("", file("a.pdf", PDF.getBytes()));
        // The second PDF gets an extra line so its bytes differ from the first; the server is
        // expected to keep both.
        pdfs.addItem(new android.content.ClipData.Item(file("b.pdf", (PDF + "%b\n").getBytes())));
        Intent picked = new Intent();
        picked.setClipData(pdfs);
        // A multiple pick arrives as ClipData, not as the Intent's data, and is returned for the
        // activity the doc button started.
        shadowOf(service).receiveResult(shadowOf(service).getNextStartedActivity(), android.app.Activity.RESULT_OK, picked);
        ((android.widget.CheckBox) service.findViewById(R.id.ownDeclaration)).setChecked(true);
        // the picks' uploads reach the server while it is in reach
        Stubs.await("the uploads", 10000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("upload_service_media")));
        // without a network the offer is not saved: the screen says so and stays
        Runnable networkBack = Stubs.networkDown();
        // The finally block restores the network even when an assertion fails, so the later save
        // and other tests still reach the server.
        try {
            service.onContinue3(null);
            // With no network the save fails and shows serviceNotSaved as a toast.
            Stubs.await("the failure", 10000, () -> service.getString(R.string.serviceNotSaved)
                    .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            // The screen must stay open so the seller can retry.
            assertEquals(false, service.isFinishing());
        } finally {
            networkBack.run();
        }
        // Saving again with the network back stores the offer and closes the screen.
        service.onContinue3(null);
        Stubs.await("the offer", 10000, () -> get("get_service.php?seller=" + WalletTest.ME).contains(title));
        Stubs.await("the screen to close", 10000, service::isFinishing);

        // Picks the offer by its unique title among all of this seller's offers.
        JSONObject offer = null;
        org.json.JSONArray mine = new org.json.JSONArray(get("get_service.php?seller=" + WalletTest.ME));
        for (int i = 0; i < mine.length(); i++)
            if (mine.getJSONObject(i).getString("title").equals(title))
                offer = mine.getJSONObject(i);
        assertEquals("oil,canvas", offer.getString("searchtags"));
        assertEquals(FunctionChoiceActivity.categories.children.get(1).children.get(0).key, offer.getString("category"));
        // One image and two documents, matching the photo and the two PDFs picked above.
        assertEquals(1, offer.getJSONArray("images").length());
        assertEquals(2, offer.getJSONArray("documents").length());
        // The image and the second document must be downloadable; polling waits for their uploads
        // to land.
        for (String media : new String[]{offer.getJSONArray("images").getString(0), offer.getJSONArray("documents").getString(1)})
            Stubs.await("the media", 10000, () -> !get("media/" + media).isEmpty());

        // back on the seller screen: the offer is listed, opens for editing, and is deleted
        seller.updateServiceList();
        // The seller screen reloads its list after updateServiceList, and rows appear only once
        // the server answers.
        android.widget.LinearLayout services = seller.findViewById(R.id.services);
        Stubs.await("the list", 10000, () -> row(services, title) != null);
        android.view.ViewGroup offerRow = row(services, title);
        // Tapping the row opens the offer in a new ServiceActivity filled from the stored offer.
        offerRow.performClick();
        Intent edit = Stubs.started(seller, ServiceActivity.class);
        ServiceActivity editing = Robolectric.buildActivity(ServiceActivity.class, edit).setup().get();
        assertEquals(title, ((EditText) editing.findViewById(R.id.serviceTitle)).getText().toString());
        // The row's second child deletes the offer after the confirmation dialog's positive
        // button.
        offerRow.getChildAt(1).performClick();
        CashTest.clickPositive();
        Stubs.await("the deletion", 10000, () -> !get("get_service.php?seller=" + WalletTest.ME).contains(title));
    }

    @Test
    public void theDetailsShowMediaSellerAndQrAndTakeAProblemReport() throws Exception {
        // The viewer is registered; the seller is a fresh id with its profile put directly on the
        // server.
        Stubs.registerUser(WalletTest.ME);
        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", "00491701234567");
        String seller = XMPPTransfer.getNewIdent(), id = XMPPTransfer.getNewIdent();
        SellerActivity.SendHttpsRequest("https://www.seller-api.example/function45806/put_seller.php", new JSONObject()
                .put("userid", seller).put("firstname", "Grace").put("lastname", "Hopper").put("languages", new org.json.JSONArray().put("en:4"))
                .put("skills", new org.json.JSONArray().put("COBOL:3")).put("education", new org.json.JSONArray().put("a|b|c|d|e"))
                .put("certificates", new org.json.JSONArray()).put("website", "").put("description", "Compilers").toString()
                .getBytes(StandardCharsets.UTF_8), null);
        // Media names derive from the offer id, so they are unique to this test.
        String pdf = id + ".pdf", jpg = id + ".jpg";
        SellerActivity.SendHttpsRequest("https://www.seller-api.example/function45806/service_media.php?name=" + pdf, PDF.getBytes(), null);
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, jpeg);
        SellerActivity.SendHttpsRequest("https://www.seller-api.example/function45806/service_media.php?name=" + jpg, jpeg.toByteArray(), null);
        // Category "1/1" uses the key form the server stores; the offer is posted first, then read
        // back and updated.
        offer(id, seller, "Compiler " + id.substring(0, 8), "1/1", "cobol");
        // Reads the stored offer and re-puts it with image and document names, keeping the fields
        // the server filled in; the second image name has no upload behind it.
        SellerActivity.SendHttpsRequest("https://www.seller-api.example/function45806/put_service.php", new JSONObject(new org.json.JSONArray(
                get("get_service.php?seller=" + seller)).getJSONObject(0).toString()).put("images", jpg + ",gone" + jpg).put("documents", pdf).toString()
                .getBytes(StandardCharsets.UTF_8), null);
        // The details screen receives the offer as JSON text in the "service" extra.
        Intent open = new Intent(App.getContext(), ServiceDetailsActivity.class)
                .putExtra("service", new org.json.JSONArray(get("get_service.php?seller=" + seller)).getJSONObject(0).toString());
        ServiceDetailsActivity details = Robolectric.buildActivity(ServiceDetailsActivity.class, open).setup().get();

        // the second picture is gone from the server: the rest is shown
        Stubs.await("the seller", 10000, () -> ((android.widget.TextView) details.findViewById(R.id.sellerName)).getText().toString().equals("Grace Hopper"));
        // The picture gallery's adapter is expected to hold two items even though one image is
        // missing from the server.
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) details.findViewById(R.id.service_pic)).getAdapter().getItemCount());
        // The downloaded image is cached under its own name in the app's files directory.
        assertEquals(true, new java.io.File(App.getContext().getFilesDir(), jpg).exists());
        // A bitmap on doc0 shows the PDF was fetched and rendered to a preview.
        assertEquals(true, ((android.widget.ImageView) details.findViewById(R.id.doc0)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(true, ((android.widget.TextView) details.findViewById(R.id.skills)).getText().toString().contains("COBOL"));

        // share: the link as text and as the QR image
        android.content.ComponentName share = new android.content.ComponentName("org.example.share", "Share");
        // Registers an activity that accepts ACTION_SEND of any type, so the share Intent resolves
        // in the test environment.
        shadowOf(App.getContext().getPackageManager()).addActivityIfNotPresent(share);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(App.getContext().getPackageManager()).addIntentFilterForActivity(share, filter);
        details.onServiceQR(null);
        // The share Intent carries the offer link built from its id as EXTRA_TEXT.
        Intent shared = shadowOf(details).getNextStartedActivity();
        assertEquals("https://get2clouds.com/service/" + id, shared.getStringExtra(Intent.EXTRA_TEXT));
        android.widget.ImageView qr = new android.widget.ImageView(details);
        // The QR code is read back from qr.png in the files directory and must decode to the same
        // link.
        qr.setImageBitmap(android.graphics.BitmapFactory.decodeFile(App.getContext().getFilesDir() + "/qr.png"));
        assertEquals("https://get2clouds.com/service/" + id, Stubs.decodeQr(qr));

        // a problem report needs a description of 30 characters or more
        details.onReportProblem(null);
        // The first dialog confirms the report; the second asks for the description.
        CashTest.clickPositive();
        android.app.AlertDialog describe = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        EditText description = (EditText) ((android.view.ViewGroup) shadowOf(describe).getView()).getChildAt(0);
        description.setText("too short");
        // "too short" has 9 characters, under 30, so the dialog hides its positive button.
        assertEquals(android.view.View.GONE, describe.getButton(android.app.AlertDialog.BUTTON_POSITIVE).getVisibility());
        // This text has 39 characters, enough to show the positive button and send the report.
        description.setText("The compiler: it never finishes a build");
        CashTest.clickPositive();
        Stubs.await("the report", 10000, () -> details.getString(android.R.string.ok).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        // no app on the phone views a PDF: tapping the document opens nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        details.onDoc0(null);
        // Turned off again so later starts in this and other tests are not checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        details.onContactMe(null);
        // The chat opens with the seller's id as the partner.
        assertEquals(seller, Stubs.started(details, ChatViewActivity.class).getStringExtra("EXTRA_CHAT_WITH"));
    }

    @Test
    public void buyAServiceAtItsFixedPrice() throws Exception {
        // A fixed rate makes the expected price computable below.
        App.btcRate = 50000;
        WalletTest.fundedWallet(100000);
        String seller = XMPPTransfer.getNewIdent();
        // Stores the seller as a contact, so the purchase has someone to pay and chat with.
        XMPPTransfer.saveUserDataInDB(new XMPPTransfer.XMPPContact("00491701234567", "", seller, "Friend",
                new String[]{"friendjid"}, "", "", false, "", "", false, 0));
        JSONObject service = new JSONObject().put("id", XMPPTransfer.getNewIdent()).put("seller", seller)
                .put("title", "Logo").put("category", "1/1").put("description", "A logo").put("price", 12.5)
                .put("fixprice", true).put("images", new org.json.JSONArray()).put("videos", new org.json.JSONArray())
                .put("documents", new org.json.JSONArray());
        // an order of another service from before
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // An earlier order for another service already sits in serviceMoney, so the purchase adds
        // to an existing set.
        prefs.edit().putStringSet("serviceMoney", new java.util.HashSet<>(java.util.Set.of(XMPPTransfer.getNewIdent() + "AAAA"))).commit();
        ServiceDetailsActivity details = Robolectric.buildActivity(ServiceDetailsActivity.class,
                new Intent(App.getContext(), ServiceDetailsActivity.class).putExtra("service", service.toString())).setup().get();
        long total = App.wallet.getTotal();
        // With a rate of 50000 the price of 12.5 gives about 12.5 × 10^12 / 50000 = 250,000,000
        // wallet units.
        long price = (long) (12.5 * 1e12f / App.btcRate);
        details.onDirectPurchase(null);
        // Confirms the purchase dialog.
        CashTest.clickPositive();
        // paid, settled by the trustee, and the chat with the seller opens
        Stubs.await("the purchase", 20000, () -> App.wallet.pending_type == 0 && App.wallet.getTotal() < total);
        // The tolerance is a millionth of the starting balance.
        assertEquals(total - price, App.wallet.getTotal(), total / 1000000);
        Stubs.await("the chat", 10000, () -> shadowOf(details).peekNextStartedActivity() != null);
        assertEquals(seller, Stubs.started(details, ChatViewActivity.class).getStringExtra("EXTRA_CHAT_WITH"));
        // the order is kept where the next start of the app reads it
        java.io.File stored = new java.io.File(App.getContext().getDataDir(), "shared_prefs/" + App.getContext().getPackageName() + "_preferences.xml");
        Stubs.await("the order on disk", 10000, () -> {
            try {
                return new String(java.nio.file.Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains(service.getString("id"));
            } catch (Exception e) {
                return false;
            }
        });

        // a purchase whose transaction asks for a rating (state bit 4) brings up the rating with the wallet
        Transaction bought = App.wallet.transactions.get(App.wallet.transactions.size() - 1);
        assertEquals(seller, bought.userid);
        // Sets state bit 4 on the latest transaction and saves it, so the next wallet start sees a
        // purchase awaiting a rating.
        bought.state |= 4;
        App.wallet.saveTransactions();
        Robolectric.buildActivity(OmegaActivity.class).setup();
        Intent rate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Opening the wallet screen is expected to start the rating screen for that transaction.
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        RateActivity rating = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        ((android.widget.RatingBar) rating.findViewById(R.id.rating)).setRating(4);
        rating.onRate(null);
        Stubs.await("the rating", 10000, rating::isFinishing);
        // Re-posting the offer lets the server attach the seller's rating, which is then expected
        // as "1:4".
        offer(service.getString("id"), seller, "Logo", "1/1", "");
        assertEquals(true, get("get_service.php?seller=" + seller).contains("\"sellerrating\":\"1:4\""));
    }

    @Test
    public void aStatusTheMarketServerDoesNotHandleReachesTheCaller() throws Exception {
        // The request runs on its own thread, and the 20-second limit turns a hang into a failure.
        java.util.concurrent.Future<App.HttpsResponse> reply = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit(() -> SellerActivity.SendHttpsRequest("https://www.seller-api.example/function45806/media/nothing.jpg", null, null));
        // A 404 comes back as the response's statusCode rather than as an exception.
        assertEquals(404, reply.get(20, java.util.concurrent.TimeUnit.SECONDS).statusCode);
    }

    @Test
    public void findServicesByCategoryAndTermsAndOpenOne() throws Exception {
        Stubs.registerUser(WalletTest.ME);
        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", "00491701234567");
        // Both offers share a unique token, so the search below can only match offers from this
        // test.
        String unique = XMPPTransfer.getNewIdent().substring(0, 8);
        // Only this offer's title or tags contain "logo"; the second offer is the one the search
        // must leave out.
        offer(XMPPTransfer.getNewIdent(), WalletTest.FRIEND, "Logo " + unique, "1/1", "logo,design");
        offer(XMPPTransfer.getNewIdent(), WalletTest.FRIEND, "Website " + unique, "3/1", "web");

        FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
        home.onFindService(null);
        FindServiceActivity find = Robolectric.buildActivity(FindServiceActivity.class,
                Stubs.started(home, FindServiceActivity.class)).setup().get();
        ((EditText) find.findViewById(R.id.searchTerms)).setText(unique + " logo");
        find.onSearch(null);
        ListView list = find.findViewById(R.id.list);
        // The search runs asynchronously; exactly one result is expected.
        Stubs.await("the offers", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // Clicking the first row opens the details screen.
        find.onListItemClick(list, null, 0, 0);
        Stubs.await("the details", 10000, () -> shadowOf(find).peekNextStartedActivity() != null);
        Intent details = Stubs.started(find, ServiceDetailsActivity.class);
        // The details screen gets the offer as JSON in the "service" extra.
        assertEquals("Logo " + unique, new JSONObject(details.getStringExtra("service")).getString("title"));
    }
}
