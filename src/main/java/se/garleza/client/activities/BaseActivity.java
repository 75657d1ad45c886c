/*
 * Shared behaviour for the app's screens, built on RoboGuice injection. Footer tabs start their
 * target screen as single-top and broadcast the new tab, so screens belonging to other tabs finish
 * themselves. The association picker saves the choice and its data to preferences, then relaunches
 * the current tab's top screen. Association lookups parse a cached JSON array from the same
 * preferences and match names ignoring case. Each activity reuses one ProgressDialog for every
 * show call, and the error paths dismiss it before showing an alert whose OK or cancel runs an
 * optional Runnable.
 */
package se.garleza.client.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.google_analytics.KPGoogleAnalyticsConstant;
import se.garleza.client.google_analytics.KPGoogleAnalyticsManager;
import se.garleza.client.service.GarlezaServiceException;
import se.garleza.client.service.GarlezaServiceHttpConnector;
import se.garleza.client.utils.GenericCache;

/**
 * Base for the app's screens: footer tab buttons, association picker, shared preferences under
 * "GARLEZA", progress and error dialogs. Subclasses call setContentView so onContentChanged can
 * wire whichever optional buttons the layout has.
 */
public class BaseActivity extends RoboActivity
{
    private static final int RESULT_SETTINGS = 0;
    /**
     * The signature permission that the app's own broadcasts are sent with and received under, so
     * that no other app can send them.
     */
    static final String BROADCAST_PERMISSION = "se.garleza.client.permission.BROADCAST";
    /**
     * Index i holds the JSON key for the AssociationResources constant with ordinal i, so this
     * list and that enum must keep the same order.
     */
    protected static final List<String> resourcesList = new ArrayList<>();
    /**
     * Static, so every screen in the process sees the same picker entries; this class only reads
     * them.
     */
    protected static String[] associationNames = {};
    /**
     * Maps an association name to the JSON saved as association data when that name is picked; a
     * name with no entry saves an empty object.
     */
    protected static Map<String, JSONObject> assosiationDatas = Maps.newHashMap();
    /**
     * Fills resourcesList in enum order: HOME_URL is homePageUrl, LOGIN_URL is loginInfoUrl and
     * BOOKING_RULES is bookingRuleDesc.
     */
    static
    {
        resourcesList.add("homePageUrl");
        resourcesList.add("loginInfoUrl");
        resourcesList.add("bookingRuleDesc");
    }
    /**
     * Only read by toString.
     */
    @InjectView(android.R.id.content)
    private View rootView;
    /**
     * The three footer buttons and the picker may be absent from a layout; onContentChanged checks
     * for null, but setSelectedTab uses all three without a check.
     */
    @Nullable
    @InjectView(R.id.home_button)
    private Button homeButton;
    @Nullable
    @InjectView(R.id.mypage_button)
    private Button mypageButton;
    @Nullable
    @InjectView(R.id.pressbyran_button)
    private Button pressbyranButton;
    @Nullable
    @InjectView(R.id.spinner_association_pick)
    protected Button associationSpinner;
    protected enum TabId
    {
        HOME, MYPAGE, PRESSBYRAN
    }

    /**
     * Tab this screen belongs to, HOME until setSelectedTab runs; the clear-history receiver and
     * the launch methods compare against it.
     */
    private TabId tabMode = TabId.HOME;

    private ProgressDialog progressDialog = null;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver clearActivityReceiver = new ClearHistoryStackReceiver();

    /**
     * Set in onDestroy so that dismissProgressDialog stops touching the dialog after that point.
     */
    private boolean destroyed = false;

    @Inject
    GenericCache cache;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only broadcasts sent by holders of BROADCAST_PERMISSION reach this receiver; the action
        // string must match the one in clearActivityHistoryStack.
        registerReceiver(clearActivityReceiver, new IntentFilter("se.garleza.ACTION_CLEAR_ACTIVITY_HISTORY"),
                BROADCAST_PERMISSION, null);

        // The only dialog instance that showProgressDialog reuses, so onCreate must run before any
        // progress call.
        progressDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.DialogTheme));
    }

    /**
     * Clears the selection on all three buttons and then marks only the one for the given tab; the
     * layout must contain every footer button.
     */
    protected void setSelectedTab(final TabId index)
    {
        this.tabMode = index;

        homeButton.setSelected(false);
        mypageButton.setSelected(false);
        pressbyranButton.setSelected(false);

        switch (tabMode)
        {
            case MYPAGE:
                mypageButton.setSelected(true);
                break;
            case HOME:
                homeButton.setSelected(true);
                break;
            case PRESSBYRAN:
                pressbyranButton.setSelected(true);
                break;
        }
    }

    /**
     * Private preference file that holds the association selection, its data, the association
     * cache and the login credentials.
     */
    SharedPreferences getSharedPreferences()
    {
        return getSharedPreferences("GARLEZA", MODE_PRIVATE);
    }

    String getSelectedAssociation()
    {
        return getSharedPreferences().getString("selected_association", "");
    }

    /**
     * When the value changes, the old key is removed in its own commit before the new value is
     * written; both commits are synchronous.
     */
    void saveSelectedAssociation(String association)
    {
        if (association.equals(getSelectedAssociation()) == false)
        {
            getSharedPreferences().edit().remove("selected_association").commit();
        }
        getSharedPreferences().edit().putString("selected_association", association).commit();
    }

    /**
     * The empty-string default stands for no selection.
     */
    boolean hasSelectedAssociation()
    {
        return !getSelectedAssociation().isEmpty();
    }

    /**
     * A null argument throws NullPointerException; setAssociation passes an empty object instead
     * of null.
     */
    void saveAssociationData(JSONObject jsonObject)
    {
        Preconditions.checkNotNull(jsonObject);
        getSharedPreferences().edit().putString("association_data", jsonObject.toString()).commit();
    }

    /**
     * Returns an empty object when nothing is stored (the default is "{}") or the stored text does
     * not parse.
     */
    JSONObject getAssociationData()
    {
        JSONObject json = new JSONObject();
        try
        {
            String data = getSharedPreferences().getString("association_data", "{}");
            json = new JSONObject(data);
        }
        catch (JSONException e)
        {
            //no-op
        }
        return json;
    }

    /**
     * Raw JSON array text of all associations, or "" if nothing was ever stored; the booking and
     * resource lookups parse it again on every call.
     */
    String getAssociationCache()
    {
        return getSharedPreferences().getString("associations_cache", "");
    }

    void updateAssociationCache(String json)
    {
        getSharedPreferences().edit().putString("associations_cache", json).commit();
    }

    /**
     * Clears all three credential groups; the selected association and the association cache stay.
     */
    void clearAllLoginSettings()
    {
        clearUserLoginCache();
        clearLeaderLoginCache();
        clearRefereeLoginCache();
    }

    /**
     * Besides the credentials, the user group also drops the booking cache and the last logged-in
     * association.
     */
    protected void clearUserLoginCache()
    {
        getSharedPreferences().edit()
                .remove("username")
                .remove("password")
                .remove("booking_cache")
                .remove("last_logged_association")
                .commit();
    }

    protected void clearLeaderLoginCache()
    {
        getSharedPreferences().edit()
                .remove("username_leader")
                .remove("password_leader")
                .commit();
    }

    protected void clearRefereeLoginCache()
    {
        getSharedPreferences().edit()
                .remove("username_referee")
                .remove("password_referee")
                .commit();
    }

    /**
     * Returns the hasBooking flag of the first cache entry whose name equals the selection
     * ignoring case. For example, with selection "ifk" and an entry
     * {"name":"IFK","hasBooking":true} the result is true. The result is false when there is no
     * selection, the cache is empty, nothing matches, the flag is missing or the JSON fails to
     * parse.
     */
    boolean hasAssociationBooking()
    {
        boolean hasBooking = false;
        String selected = getSelectedAssociation();
        String json = getAssociationCache();
        if (!selected.isEmpty() && !json.isEmpty())
        {
            try
            {
                JSONArray assArray = new JSONArray(getAssociationCache());
                for (int i = 0; i < assArray.length(); i++)
                {
                    JSONObject assJson = assArray.getJSONObject(i);
                    String name = assJson.optString("name", "");
                    hasBooking = assJson.optBoolean("hasBooking", false);
                    if (name.toLowerCase().equals(selected.toLowerCase()))
                    {
                        return hasBooking;
                    }
                }
            }
            catch (JSONException e)
            {
                //silent
            }
        }
        return false;
    }

    protected enum AssociationResources
    {
        HOME_URL, LOGIN_URL, BOOKING_RULES
    }

    /**
     * Uses the same case-insensitive match as hasAssociationBooking. It returns the matched
     * entry's field, or "" if that entry lacks the field. It returns null when there is no
     * selection or cache, nothing matches, or parsing fails. For example, LOGIN_URL has ordinal 1,
     * which reads "loginInfoUrl".
     */
    String getAssociationResource(AssociationResources resource)
    {
        String resourceString = null;
        String selected = getSelectedAssociation();
        String json = getAssociationCache();
        if (!selected.isEmpty() && !json.isEmpty())
        {
            try
            {
                JSONArray assArray = new JSONArray(getAssociationCache());
                for (int i = 0; i < assArray.length(); i++)
                {
                    JSONObject assJson = assArray.getJSONObject(i);
                    String name = assJson.optString("name", "");
                    // Read from every entry, but returned only for the matching one.
                    resourceString = assJson.optString(resourcesList.get(resource.ordinal()), "");
                    if (name.toLowerCase().equals(selected.toLowerCase()))
                    {
                        return resourceString;
                    }
                }
            }
            catch (JSONException e)
            {
                //silent
            }
        }
        return null;
    }

    /**
     * An empty name shows the choose prompt and stores "" as the selection, which leaves
     * hasSelectedAssociation false.
     */
    protected void setAssociation(String assoc)
    {
        if (assoc.isEmpty())
        {
            associationSpinner.setText(getText(R.string.choose_association));
        }
        else
        {
            associationSpinner.setText(assoc);
        }
        saveSelectedAssociation(assoc);
        JSONObject jsonObject = assosiationDatas.get(assoc);
        saveAssociationData(jsonObject == null ? new JSONObject() : jsonObject);
    }

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
        if (associationSpinner != null)
        {
            updateAssociationSpinner();
        }
        if (homeButton != null)
        {
            homeButton.setOnClickListener(new Button.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_FOOTER, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_FOOTER_HOME);
                    launchHome();
                }
            });
        }
        if (mypageButton != null)
        {
            mypageButton.setOnClickListener(new Button.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_FOOTER, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_FOOTER_MY_PAGE);
                    launchMyPage();
                }
            });
        }
        if (pressbyranButton != null)
        {
            pressbyranButton.setOnClickListener(new Button.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_FOOTER, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_FOOTER_PRESSBYRAN);
                    launchPressbyran();
                }
            });
        }
    }

    /**
     * Every live BaseActivity has one of these. When a tab switch broadcasts, every screen whose
     * tabMode differs from the new tab finishes, so only that tab's screens stay on the back
     * stack.
     */
    private class ClearHistoryStackReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast without this extra yields null, which never equals tabMode, so the
            // receiver finishes.
            TabId startingTab = (TabId) intent.getSerializableExtra("newTab");

            // If our starting tab is different then finish ourselves.
            if (tabMode.equals(startingTab) == false)
            {
                finish();
            }
        }
    }

    /**
     * Single-top reuses StartActivity if it is already on top. The broadcast goes out only when
     * leaving another tab; tapping Home while on Home finishes nothing.
     */
    private void launchHome()
    {
        final Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        if (tabMode != TabId.HOME)
        {
            clearActivityHistoryStack(TabId.HOME);
        }
    }

    private void launchMyPage()
    {
        final Intent intent = new Intent(this, MypageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        if (tabMode != TabId.MYPAGE)
        {
            clearActivityHistoryStack(TabId.MYPAGE);
        }
    }

    private void launchPressbyran()
    {
        final Intent intent = new Intent(this, FolksamActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        if (tabMode != TabId.PRESSBYRAN)
        {
            clearActivityHistoryStack(TabId.PRESSBYRAN);
        }
    }

    /**
     * The tab enum travels as a Serializable extra and is read back under the same "newTab" key in
     * ClearHistoryStackReceiver.
     */
    private void clearActivityHistoryStack(TabId id)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("se.garleza.ACTION_CLEAR_ACTIVITY_HISTORY");
        broadcastIntent.putExtra("newTab", id);
        sendBroadcast(broadcastIntent, BROADCAST_PERMISSION);
    }

    /**
     * The preselected dialog row is the index of the stored selection in associationNames. It is 0
     * when nothing is selected or the name is not listed, and with duplicate names the last match
     * wins. The AtomicInteger is a mutable holder that the final-only anonymous listeners can
     * capture and update.
     */
    protected void updateAssociationSpinner()
    {
        final AtomicInteger currentAssociationId = new AtomicInteger(0);

        String selected = getSelectedAssociation();
        if(TextUtils.isEmpty(selected))
        {
            associationSpinner.setText(R.string.choose_association);
        }
        else
        {
            associationSpinner.setText(getSelectedAssociation());
            for (int i = 0; i < associationNames.length; i++)
            {
                final String associationName = associationNames[i];
                if (associationName.equals(selected))
                {
                    currentAssociationId.set(i);
                }
            }
        }

        associationSpinner.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                new AlertDialog.Builder(new ContextThemeWrapper(BaseActivity.this, R.style.DialogTheme))
                        .setTitle(R.string.choose_association)
                        .setSingleChoiceItems(associationNames, currentAssociationId.get(), new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Picking a row saves it and its data, remembers the index for the
                                // next opening, closes the dialog and relaunches the top screen.
                                KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_SELECT_ASSOCIATION, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, associationNames[which]);
                                setAssociation(associationNames[which]);
                                currentAssociationId.set(which);
                                dialog.dismiss();

                                launchTopLevelView();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    /**
     * Relaunches the top screen of the current tab after a new association is picked. Because
     * tabMode equals the target, no clear broadcast is sent. On PRESSBYRAN nothing is launched.
     */
    private void launchTopLevelView()
    {
        switch (tabMode)
        {
            case MYPAGE:
                launchMyPage();
                break;
            case HOME:
                launchHome();
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate.
        if (clearActivityReceiver != null)
        {
            unregisterReceiver(clearActivityReceiver);
        }

        destroyed = true;
    }

    /**
     * The no-op listener makes the dialog cancelable, so back only closes the spinner and the
     * screen stays open.
     */
    ProgressDialog showLoadingProgressDialog()
    {
        return showProgressDialog(getString(R.string.loading), new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // Do nothing.
            }
        });
    }

    ProgressDialog showLoadingProgressDialog(DialogInterface.OnCancelListener onCancelListener)
    {
        return showProgressDialog(getString(R.string.loading), onCancelListener);
    }

    ProgressDialog showProgressDialog(CharSequence message)
    {
        return showProgressDialog(message, null);
    }

    /**
     * Dismisses and then re-shows the single shared dialog with an empty title and the new
     * message. Cancelable and the cancel listener are set only for a non-null listener; with null,
     * whatever an earlier call set is kept.
     */
    ProgressDialog showProgressDialog(CharSequence message, DialogInterface.OnCancelListener cancelListener)
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        progressDialog.setTitle("");
        progressDialog.setMessage(message);
        progressDialog.show();

        if (cancelListener != null)
        {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(cancelListener);
        }

        return progressDialog;
    }

    /**
     * Acts only when the dialog is actually showing and onDestroy has not yet run.
     */
    void dismissProgressDialog()
    {
        if (progressDialog != null && destroyed == false && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    boolean isProgressDialogShown()
    {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * OK only closes the dialog.
     */
    void showMessage(String title, String message)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
        builder.setMessage(message).setTitle(title).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i)
            {
                // do nothing
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The action runs only on OK, not when the dialog is cancelled. An exception it throws is
     * printed and not passed on.
     */
    void showMessage(String title, String message, final Callable action)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
        builder.setMessage(message).setTitle(title).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i)
            {
                try
                {
                    action.call();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Used as the loading-dialog cancel listener, so pressing back while loading closes the whole
     * screen.
     */
    DialogInterface.OnCancelListener defaultFinishOnCancelHandler()
    {
        return new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                finish();
            }
        };
    }

    Call<Throwable> getDefaultErrorHandler()
    {
        return getDefaultErrorHandler(getString(R.string.default_error_msg), null);
    }

    /**
     * Same handler as getDefaultErrorHandler, but the activity finishes once the user closes the
     * error dialog.
     */
    Call<Throwable> getDefaultErrorHandlerWithFinish()
    {
        return getDefaultErrorHandler(getString(R.string.default_error_msg), new Runnable()
        {
            @Override
            public void run()
            {
                BaseActivity.this.finish();
            }
        });
    }

    /**
     * The returned callback logs the throwable, removes the loading dialog and shows the mapped
     * error text. The runner runs on OK or on cancel.
     */
    Call<Throwable> getDefaultErrorHandler(final String text, final Runnable runner)
    {
        return new Call<Throwable>()
        {
            @Override
            public void call(final Throwable t)
            {
                Log.e(BaseActivity.this, "error", t);
                dismissProgressDialog();
                showGenericErrorMessage(t, text, runner);
            }
        };
    }

    void showGenericErrorMessage(final Throwable ex)
    {
        showGenericErrorMessage(ex, getString(R.string.default_error_msg));
    }

    void showGenericErrorMessage(final Throwable ex, final String defaultText)
    {
        showGenericErrorMessage(ex, defaultText, null);
    }

    void showGenericErrorMessage(final Throwable ex, final Runnable runner)
    {
        showGenericErrorMessage(ex, getString(R.string.default_error_msg), runner);
    }

    /**
     * A throwable that is not a GarlezaServiceException shows defaultText. A service exception
     * first shows a non-empty "message" from its value's object. Otherwise code 401 shows the
     * invalid-credentials text, code 500 shows the network text, and any other code shows
     * defaultText. For example, a 401 whose object has message "Locked" shows "Locked".
     */
    void showGenericErrorMessage(final Throwable ex, final String defaultText, final Runnable runner)
    {

        if ((ex instanceof GarlezaServiceException) == false)
        {
            showErrorMessage(defaultText, runner);
        }
        else
        {
            final GarlezaServiceException kex = (GarlezaServiceException) ex;
            int code = kex.getCode();
            Log.d("error code = " + code); //$NON-NLS-1$

            if (kex.hasValue() && kex.getValue().hasObject())
            {
                String message = kex.getValue().getObject().optString("message");
                Log.d("message = " + message); //$NON-NLS-1$
                if (message.isEmpty() == false)
                {
                    showErrorMessage(message, runner);
                    return;
                }
            }

            switch (kex.getCode())
            {
                case 401:
                    // unauthorized
                    showErrorMessage(getString(R.string.invalid_username_or_password), runner);
                    break;
                case 500:
                    // network error or server
                    showErrorMessage(getString(R.string.network_problem), runner);
                    break;
                default:
                    // unidentified error
                    showErrorMessage(defaultText, runner);
                    break;
            }
        }
    }

    void showErrorMessage()
    {
        showErrorMessage(getString(R.string.default_error_msg), null);
    }

    void showErrorMessage(final Runnable runner)
    {
        showErrorMessage(getString(R.string.default_error_msg), runner);
    }

    void showErrorMessage(final String message)
    {
        showErrorMessage(message, null);
    }

    void showErrorMessage(final String message, final Runnable runner)
    {
        AlertDialog alertDialog;
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));

        // The loading dialog goes away first, so the error is not left behind a spinner.
        dismissProgressDialog();

        String urlDesc = "";
        if (GarlezaServiceHttpConnector.CURRENT_URL != null)
        {
            urlDesc = "\nUrl = " + GarlezaServiceHttpConnector.CURRENT_URL.toString();
        }
        // The runner runs whether the user taps OK or cancels with back, so follow-up steps such
        // as finish happen either way.
        builder.setMessage(message).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i)
            {
                if (runner != null)
                {
                    runner.run();
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                if (runner != null)
                {
                    runner.run();
                }
            }
        });
        alertDialog = builder.create();
        // An exception thrown by show is logged instead of propagated.
        try
        {
            alertDialog.show();
        }
        catch (Exception ex)
        {
            Log.e(this, "error", ex);
        }

        // The shared static is cleared after every error dialog, whether or not show succeeded.
        GarlezaServiceHttpConnector.CURRENT_URL = null;
    }

    /**
     * Includes the injected views, the shared dialog and the destroyed flag.
     */
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("rootView", rootView)
                .add("homeButton", homeButton)
                .add("mypageButton", mypageButton)
                .add("pressbyranButton", pressbyranButton)
                .add("progressDialog", progressDialog)
                .add("destroyed", destroyed)
                .toString();
    }
}
