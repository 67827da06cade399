/*
 * Intercepts every navigation in a WebView and routes it by the form of the URL. The custom
 * schemes openwindow, popup, media, internal, jump and trigger become an external view intent or
 * EventBus events, and mailto opens an email chooser. The login redirect and the OAuth redirect
 * write session and OAuth results into LoginPreferences, and any other URL is loaded in the same
 * view. Branches are tested in a fixed order with the scheme checks first, so a custom scheme is
 * always handled before any URL prefix is compared. Ordinary URLs are either kept as search data,
 * when checkAdditionalUrl is 1, or recorded in the shared AlvaVexSingletonManager URL list under a
 * block-and-position key.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;
import com.alvavex.svenbenny.mibkit.model.LogOutEvent;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AlvavexWebViewClient extends WebViewClient {
    public final Context mContext;
    /**
     * Created once in the constructor and reused for every commit of searched data.
     */
    public SharedPreferences.Editor mEditor;
    public SharedPreferences mSharedPreferences;
    /**
     * A value of 1 in mCheckAdditionalUrl sends every URL that no earlier branch matched into the
     * search-data branch. An mPosition of -1 means the URL-list key takes its position from
     * AlvaVexSingletonManager instead.
     */
    public int mCheckAdditionalUrl=0,mPosition=0;
    /**
     * Joined with a position as blockId-position to key this view's entry in the shared URL list;
     * a null id becomes the text null inside that key.
     */
    public String mBlockId=null;
    public LoginPreferences mLoginPreferences;


    /**
     * Private preferences file and key under which the search branch stores the last URL it
     * handled.
     */
    public static final String PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file";
    public static final String PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data";


    /**
     * Compared against the parsed URI scheme. All of them except PREFIX_OPENWINDOW must match the
     * whole scheme, ignoring case, while openwindow only needs to be a case-sensitive prefix of
     * the scheme.
     */
    public static final String PREFIX_INTERNAL = "internal";
    public static final String PREFIX_MEDIA = "media";
    public static final String PREFIX_POPUP = "popup";
    public static final String PREFIX_JUMP = "jump";
    public static final String PREFIX_TRIGGER = "trigger";
    public static final String PREFIX_MAIL_TO = "mailto";
    public static final String PREFIX_OPENWINDOW = "openwindow";

    /**
     * Compared as a prefix of the whole URL, not as a scheme, and only after every custom scheme
     * has failed to match.
     */
    public static final String LOGIN_PAGE_REDIRECT_URL = "alvavex://initialpage/login/";
    public static final String LOGIN_PAGE_REDIRECT_URL_ACCESS_REVOKED = "https://test-login.example/";

    /**
     * Opens the private search preferences file and its editor once, so both the search branch and
     * later calls share the same instance.
     */
    public AlvavexWebViewClient(Context context,int checkAdditionalUrl,int position,String blockId) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mLoginPreferences = new LoginPreferences(mContext);
        mCheckAdditionalUrl = checkAdditionalUrl;
        mPosition = position;
        mBlockId = blockId;
    }

    /*
        Tell the loaded page that it has entered the safe zone.
	 */
    @Override
    public void onPageFinished(WebView view, String url) {
        // Runs after every completed load, including the ones started by the loadUrl calls in
        // shouldOverrideUrlLoading, so each of those pages gets the call too.
        view.loadUrl("javascript:onViewEnteredSafeZone(true)");
        super.onPageFinished(view, url);
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A URL without a scheme parses to a null scheme, which skips every scheme branch and
        // falls through to the prefix checks.
        Uri uri = Uri.parse(url);

        if (uri.getScheme() != null && uri.getScheme().startsWith(PREFIX_OPENWINDOW)) {

            if (url.contains("http")) {
                // Everything from the first http onward becomes the target, so an https address
                // keeps its full form. Without any http the URL is consumed and nothing opens.
                String openWindowUrl = url.substring(url.indexOf("http"));
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openWindowUrl));
                // The flag lets startActivity work even when mContext is not an Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }

        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_POPUP)) {

            String[] parts = uri.getSchemeSpecificPart().substring(2).split("/");
            PopupEvent popupEvent = new PopupEvent();

            //Extract the leading token specifying which popup type should be opened.
            popupEvent.mPopup = parts[0];

            //If an action is specified, extract it.
            if (parts.length > 1 && parts[1] != null) {
                popupEvent.mAction = parts[1];
            }

            // Posted on the default EventBus; the URL itself is not loaded, and what opens depends
            // on the PopupEvent subscriber.
            EventBus.getDefault().post(popupEvent);

        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_MEDIA)) {

            // Same // stripping and split as popup: the first segment is the media id and an
            // optional second segment is the action.
            String[] parts = uri.getSchemeSpecificPart().substring(2).split("/");
            MediaEvent mediaEvent = new MediaEvent();

            mediaEvent.mMediaId = parts[0];
            if (parts.length > 1 && parts[1] != null) {
                mediaEvent.mAction = parts[1];
            }
            EventBus.getDefault().post(mediaEvent);

        }
        else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_INTERNAL)) {

            InternalLinkEvent linkEvent = new InternalLinkEvent();

            linkEvent.mDestination = uri.getSchemeSpecificPart().substring(2);
            EventBus.getDefault().post(linkEvent);
        }
        else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_JUMP)) {
            String uriString = uri.toString();
			/* everything after the first '/' is passed on as the jump path */
            String blockIdWithUrl = uriString.substring(uriString.indexOf("/") + 1);

            JumpEvent jumpEvent = new JumpEvent();
            jumpEvent.mPath = blockIdWithUrl;

            EventBus.getDefault().post(jumpEvent);

        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_TRIGGER)) {
            TriggerEvent triggerEvent = new TriggerEvent();
            // As with internal, the trigger id is the full text after //.
            triggerEvent.mTriggerId = uri.getSchemeSpecificPart().substring(2);

            EventBus.getDefault().post(triggerEvent);

        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_MAIL_TO)) {

            if (uri.getSchemeSpecificPart().startsWith("//")) {
                uri = Uri.parse(uri.getScheme() + ":" + uri.getSchemeSpecificPart().substring(2));
            }

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(uri);
            // The chooser always lets the user pick the mail app, and the chooser intent then
            // carries FLAG_ACTIVITY_NEW_TASK for a possibly non-Activity context.
            intent = Intent.createChooser(intent, "Send mail...");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else if (url.startsWith(LOGIN_PAGE_REDIRECT_URL)) {

            // When the URL has no ?, indexOf gives -1 and params becomes the whole URL. Its first
            // part then holds no =, so no token is saved, yet exit-login is still set below.
            String params = url.substring(url.indexOf("?") + 1);
            if (!params.isEmpty()) {
                // Parameters are read by position, not by name: 0 is the session token key and
                // value, 1 is the user role, 3 the mib count, 4 the vertical count, 5 the pushes
                // left, 6 the trial expiry as a long and 7 the ad frequency. Index 2 is never
                // read. For ?tok=abc&role=admin, tok and abc are saved as token key and token, and
                // admin as the role.
                String[] parts = params.split("&");
                String key, value;
                if (parts.length > 0) {
                    // A pair such as a=b=c splits into three pieces and only b is kept; a pair
                    // without = saves nothing.
                    String sessionToken[] = parts[0].split("=");
                    if (sessionToken.length > 1) {
                        key = sessionToken[0];
                        value = sessionToken[1];
                        mLoginPreferences.saveSessionTokenKey(key);
                        mLoginPreferences.saveSessionToken(value);
                    }
                    if (1 < parts.length) {
                        String userRole[] = parts[1].split("=");
                        if (userRole.length > 1) {
                            key = userRole[0];
                            value = userRole[1];
                            //Save the user role to check whether the user role is subscriber or an admin
                            mLoginPreferences.saveUserRole(value);
                        }
                    }
                    if (3 < parts.length) {
                        String magCount[] = parts[3].split("=");
                        if (magCount.length > 0) {
                            key = magCount[0];
                            if (1 < magCount.length) {
                                value = magCount[1];
                                if (value.length() > 0) {
                                    // A non-numeric value makes parseInt throw
                                    // NumberFormatException, which this method does not catch, so
                                    // the positions after it are not saved.
                                    mLoginPreferences.saveMibCount(Integer.parseInt(value));
                                }
                            }
                        }
                    }
                    if (4 < parts.length) {
                        String verCount[] = parts[4].split("=");
                        if (verCount.length > 0) {
                            key = verCount[0];
                            if (1 < verCount.length) {
                                value = verCount[1];
                                if (value.length() > 0) {
                                    mLoginPreferences.saveVerticalCount(Integer.parseInt(value));
                                }
                            }
                        }
                    }

                    if (5 < parts.length) {
                        String mibPush[] = parts[5].split("=");
                        if (mibPush.length > 0) {
                            key = mibPush[0];
                            if (1 < mibPush.length) {
                                value = mibPush[1];
                                if (value.length() > 0) {
                                    mLoginPreferences.saveMibPushesLeft(Integer.parseInt(value));
                                }
                            }
                        }
                    }
                    if (6 < parts.length) {
                        String mibSubTime[] = parts[6].split("=");
                        if (mibSubTime.length > 0) {
                            key = mibSubTime[0];
                            if (1 < mibSubTime.length) {
                                value = mibSubTime[1];
                                if (value.length() > 0) {
                                    // The only value parsed as a long, since it is saved as a
                                    // trial expiry date.
                                    mLoginPreferences.saveTrialExpiryDate(Long.parseLong(value));
                                }
                            }
                        }
                    }
                    if (7 < parts.length) {
                        String adFreqCount[] = parts[7].split("=");
                        if (adFreqCount.length > 0) {
                            key = adFreqCount[0];

                            if (1 < adFreqCount.length) {
                                value = adFreqCount[1];
                                if (value != null && value.length() > 0) {
                                    mLoginPreferences.saveAdFrequencyCount(Integer.parseInt(value));
                                }
                            }
                        }
                    }

                }

                // Set whenever the query part is non-empty, even if no pair carried a value.
                mLoginPreferences.saveExitLogin(true);
            }
        }
         else if (url.startsWith(mLoginPreferences.getOAuthRedirectUri())) {
            String params = url.substring(url.indexOf("?") + 1);
            if (!params.isEmpty()) {
                String[] parts = params.split("&");
                String key, value;
                if (parts.length > 0) {
                    String authorizationCode[] = parts[0].split("=");
                    // Only the first parameter is examined, and only when it is named code; a code
                    // placed after another parameter is not found.
                    if (authorizationCode.length > 1 && authorizationCode[0].equals("code")) {
                        key = authorizationCode[0];
                        value = authorizationCode[1];
                        try {
                            // The code is URL-decoded as UTF-8 before saving, and Java guarantees
                            // UTF-8 support.
                            mLoginPreferences.saveOauthCode(URLDecoder.decode(value,"utf-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Without OpenID the code alone completes the login; with OpenID the exit
                        // flag waits for the state check below.
                        if (!mLoginPreferences.getOpenIdOAuthEnabled()) {
                            mLoginPreferences.saveOauthExitLogin(true);
                        }
                    }
                    if (mLoginPreferences.getOpenIdOAuthEnabled()) {
                        // The state must be the second parameter. When it is missing, the empty
                        // string splits to one empty key, which is not state and so takes the
                        // failure path.
                        String verifyState[] = (1 < parts.length ? parts[1] : "").split("=");
                        if (verifyState.length > 0) {
                            key = verifyState[0];
                            value = 1 < verifyState.length ? verifyState[1] : "";
                            if (key.equals("state")) {
                                // A mismatch loads the logout URL and records the failure, while a
                                // match sets exit-login and clears the failure flag. The check
                                // runs even if the first parameter was not a valid code, so a
                                // matching state alone sets exit-login.
                                if (!value.equals(mLoginPreferences.getOpenIdOAuthState())) {
                                    view.loadUrl(mLoginPreferences.getOpenIdOAuthLogOutUrl());
                                    mLoginPreferences.saveOauthExitLogin(false);
                                    mLoginPreferences.saveOpenIdOAuthStateFail(true);
                                } else {
                                    mLoginPreferences.saveOauthExitLogin(true);
                                    mLoginPreferences.saveOpenIdOAuthStateFail(false);
                                }

                            } else {
                                view.loadUrl(mLoginPreferences.getOpenIdOAuthLogOutUrl());
                                mLoginPreferences.saveOauthExitLogin(false);
                                mLoginPreferences.saveOpenIdOAuthStateFail(true);
                            }

                        }
                    }
                }
            }
        }
         else if (mCheckAdditionalUrl==1) {
            mEditor.putString(PREFS_PAN_AMERICANO_SEARCHED_DATA, url);
            // commit writes synchronously, so the stored URL is on disk before the delete check
            // runs.
            mEditor.commit();

            // Only the exact query value true for deleted ends the session.
            String delete = Uri.parse(url).getQueryParameter("deleted");

            if (delete != null && delete.length() > 0 && delete.equals("true")) {
                mLoginPreferences.removeSessionToken();
                mLoginPreferences.removeSessionTokenKey();
                // Removes the token and its key, then posts LogOutEvent with enable true; the URL
                // itself is not loaded in this case.
                LogOutEvent logOutEvent = new LogOutEvent();
                logOutEvent.enable = true;
                EventBus.getDefault().post(logOutEvent);
            } else {
                view.loadUrl(url);
            }

        } else {


            // Matched anywhere in the URL text. The flag is stored and a plain String event,
            // revokeIssues, is posted, so only subscribers taking String events receive it;
            // loading still proceeds below.
            if (url.contains("contact_brand_admin")) {
                mLoginPreferences.saveRevokeIssues(true);
                EventBus.getDefault().post("revokeIssues");
            }

            if (mLoginPreferences.getOpenIdOAuthEnabled()) {
                if (MIBUtils.lastSegmentFromUrl(url).equals("login")) {
                    if (!MIBUtils.hasParameters(url)) {
                        view.loadUrl(url);
                    } else {
                        view.loadUrl(url);
                    }
                } else {
                    view.loadUrl(url);
                }
            } else {
                view.loadUrl(url);
            }

            // The URL-list key is blockId-position, for example b7-2 for block b7 at position 2.
            // This view's own position is used unless it is -1, in which case the singleton's
            // current position is used; if both are -1 the URL is not recorded.
            if(mPosition!= -1)
            {
                // Removing before adding leaves one entry per key, holding the latest URL.
                if (!AlvaVexSingletonManager.getInstance().getUrlList().isEmpty())
                {
                    AlvaVexSingletonManager.getInstance().getUrlList().remove(mBlockId+"-"+mPosition);
                }
                AlvaVexSingletonManager.getInstance().addToUrlList(mBlockId + "-" + mPosition, url);
            }

            else if(AlvaVexSingletonManager.getInstance().getPosition()!=-1)
            {

                if(!AlvaVexSingletonManager.getInstance().getUrlList().isEmpty()) {
                    AlvaVexSingletonManager.getInstance().getUrlList().remove(mBlockId + "-" + AlvaVexSingletonManager.getInstance().getPosition());
                }
                AlvaVexSingletonManager.getInstance().addToUrlList(mBlockId + "-" + AlvaVexSingletonManager.getInstance().getPosition(), url);
            }

        }
        // Every branch returns true, so the WebView never follows a link on its own; only the
        // explicit view.loadUrl calls above show a page.
        return true;
    }
}
