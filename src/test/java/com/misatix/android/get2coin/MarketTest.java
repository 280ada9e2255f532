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

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    @After
    public void quiesce() throws InterruptedException {
        Stubs.quiesce();
    }

    /** An offer as ServiceActivity uploads it, through the app's request helper. */
    static void offer(String id, String seller, String title, String category, String tags) throws Exception {
        JSONObject service = new JSONObject().put("id", id).put("seller", seller).put("title", title)
                .put("category", category).put("searchtags", tags).put("description", "A service: " + title)
                .put("price", 12.5).put("fixprice", true).put("images", "").put("videos", "").put("documents", "")
                .put("lastmodified", System.currentTimeMillis() / 1000);
        assertEquals(200, SellerActivity.SendHttpsRequest("https://www.media-server.example/function45806/put_service.php",
                service.toString().getBytes(StandardCharsets.UTF_8), null).statusCode);
    }

    @Test
    public void buyAServiceAtItsFixedPrice() throws Exception {
        App.btcRate = 50000;
        WalletTest.fundedWallet(100000);
        XMPPTransfer.saveUserDataInDB(new XMPPTransfer.XMPPContact("00491701234567", "", WalletTest.FRIEND, "Friend",
                new String[]{"friendjid"}, "", "", false, "", "", false, 0));
        JSONObject service = new JSONObject().put("id", XMPPTransfer.getNewIdent()).put("seller", WalletTest.FRIEND)
                .put("title", "Logo").put("category", "1/1").put("description", "A logo").put("price", 12.5)
                .put("fixprice", true).put("images", new org.json.JSONArray()).put("videos", new org.json.JSONArray())
                .put("documents", new org.json.JSONArray());
        ServiceDetailsActivity details = Robolectric.buildActivity(ServiceDetailsActivity.class,
                new Intent(App.getContext(), ServiceDetailsActivity.class).putExtra("service", service.toString())).setup().get();
        long total = App.wallet.getTotal();
        long price = (long) (12.5 * 1e12f / App.btcRate);
        details.onDirectPurchase(null);
        CashTest.clickPositive();
        // paid, settled by the trustee, and the chat with the seller opens
        Stubs.await("the purchase", 20000, () -> App.wallet.pending_type == 0 && App.wallet.getTotal() < total);
        assertEquals(total - price, App.wallet.getTotal(), total / 1000000);
        Stubs.await("the chat", 10000, () -> shadowOf(details).peekNextStartedActivity() != null);
        assertEquals(WalletTest.FRIEND, Stubs.started(details, ChatViewActivity.class).getStringExtra("EXTRA_CHAT_WITH"));
    }

    @Test
    public void findServicesByCategoryAndTermsAndOpenOne() throws Exception {
        Stubs.registerUser(WalletTest.ME);
        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", "00491701234567");
        String unique = XMPPTransfer.getNewIdent().substring(0, 8);
        offer(XMPPTransfer.getNewIdent(), WalletTest.FRIEND, "Logo " + unique, "1/1", "logo,design");
        offer(XMPPTransfer.getNewIdent(), WalletTest.FRIEND, "Website " + unique, "3/1", "web");

        FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
        home.onFindService(null);
        FindServiceActivity find = Robolectric.buildActivity(FindServiceActivity.class,
                Stubs.started(home, FindServiceActivity.class)).setup().get();
        ((EditText) find.findViewById(R.id.searchTerms)).setText(unique + " logo");
        find.onSearch(null);
        ListView list = find.findViewById(R.id.list);
        Stubs.await("the offers", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        find.onListItemClick(list, null, 0, 0);
        Stubs.await("the details", 10000, () -> shadowOf(find).peekNextStartedActivity() != null);
        Intent details = Stubs.started(find, ServiceDetailsActivity.class);
        assertEquals("Logo " + unique, new JSONObject(details.getStringExtra("service")).getString("title"));
    }
}
