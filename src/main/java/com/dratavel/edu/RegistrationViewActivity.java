/*
 * Collects a user's email, first name, surname and contact number, validates them, stores them
 * through Data and registers them with the server. onCreate fills the fields from stored values.
 * The save menu item and onContinueClick both run saveProfile, which validates, stores, resets
 * tags and sends a PUT through NetworkController. A successful reply in onResult stores the site
 * name and app code, then asks gRestapi for the default model. onRestapiResult then requests
 * selections and finally opens the profile or menu screen and finishes this one. State shared with
 * other screens lives in StartActivity's static fields.
 */
package com.dratavel.edu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.Restapi;
import com.dratavel.lib.restapi.UrlConstants;
import com.dratavel.lib.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Replies to the registration PUT arrive in onResult, and model and selection replies from
 * gRestapi arrive in onRestapiResult, so this instance is passed as the listener to both.
 */
public class RegistrationViewActivity extends AppCompatActivity implements NetworkController.ResultListener, com.dratavel.lib.restapi.Callback {
    /**
     * Class tag passed to every Logger created here.
     */
    private static final String mClass = "Registration";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String mMeth = "onCreate";

        super.onCreate(savedInstanceState);
        Logger logger = new Logger(mClass, mMeth);
        logger.info("Called");

        setContentView(R.layout.registration);

        Toolbar tb = findViewById(R.id.reg_toolbar);
        tb.setTitleTextColor(StartActivity.gNavBarTextColour);

        // Status bar and toolbar styling run only when the toolbar was found; otherwise the
        // problem is just logged.
        if(tb != null) {
            Window window = getWindow();
            if(window != null) {
                // setStatusBarColor takes effect only when the translucent status flag is cleared
                // and the window draws system bar backgrounds, so these two calls must come first.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                window.setStatusBarColor(StartActivity.gNavBarColour);
            }

            tb.setTitleTextColor(StartActivity.gNavBarTextColour);
            StartActivity.applyFontForToolbarTitle(tb, StartActivity.gLato);
            tb.setTitleTextColor(StartActivity.gNavBarTextColour);
            tb.setBackgroundColor(StartActivity.gNavBarColour);
            tb.setTitle("Contact Details");

            // getSupportActionBar reflects this toolbar only after setSupportActionBar, which is
            // why the up-button settings follow it.
            setSupportActionBar(tb);

            if (getSupportActionBar() != null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // A tap on the navigation icon goes through onBackPressed, which only finishes this
            // activity.
            tb.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RegistrationViewActivity.this.onBackPressed();
                }
            });
        }
        else {
            logger.error("Unable to retrieve choicetoolbar");
        }

        // Populate my details as previously captured
        String regemail = Data.getString("regemail");
        String regfirstname = Data.getString("regfirstname");
        String regsurname = Data.getString("regsurname");
        String regcontactno = Data.getString("regcontactno");

        if(regemail != null && regemail.trim().length() > 0) {
            EditText vw = findViewById(R.id.reg_email);
            if(vw != null)
                vw.setText(regemail.trim());
        }
        if(regfirstname != null && regfirstname.trim().length() > 0) {
            EditText vw = findViewById(R.id.reg_firstname);
            if(vw != null)
                vw.setText(regfirstname.trim());
        }
        if(regsurname != null && regsurname.trim().length() > 0) {
            EditText vw = findViewById(R.id.reg_lastname);
            if(vw != null)
                vw.setText(regsurname.trim());
        }
        if(regcontactno != null && regcontactno.trim().length() > 0) {
            EditText vw = findViewById(R.id.reg_contactno);
            if(vw != null)
                vw.setText(regcontactno.trim());
        }

    } // end of onCreate



    @Override
    public boolean onCreateOptionsMenu (Menu menu){
        Logger logger = new Logger(mClass, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.profile, menu);

        // Tints every menu icon with the toolbar text colour at alpha 0xCC, which is 204 out of
        // 255.
        MenuTint.on(menu).setMenuItemIconColor(StartActivity.gNavBarTextColour).setMenuItemIconAlpha(0xCC).apply(this);
        try {
            // toHexString of an opaque ARGB colour gives eight hex digits, and substring(2) drops
            // the alpha byte. For example, 0xFF336699 becomes "ff336699" and then "#336699". Any
            // exception here is logged, and the up arrow keeps its default look.
            String colourHexStr = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);
            Drawable upArrow = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);

            // SRC_ATOP recolours only the arrow's visible pixels and keeps its transparency.
            upArrow.setColorFilter(Color.parseColor(colourHexStr), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
        catch(Exception ex) {
            logger.error("Exc; " + ex.getMessage());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        Logger logger = new Logger(mClass, "OnOptionsItemsSelected");

        // Only the save item is handled here; any other id is logged and passed to the superclass.
        switch (item.getItemId()) {
            case R.id.saveprofile:
                logger.info("Save Profile pressed");
                saveProfile();
                return true;

            default:
                logger.warn("Unhandled Menu option: " + item.getItemId());
        } // end of switch
        return super.onOptionsItemSelected(item);
    } // end of onOptionsItemSelected

    /**
     * Takes a View so it can be bound as a layout click handler, and saves exactly as the menu
     * item does.
     */
    public void onContinueClick(View v)
    {
        Logger logger = new Logger(mClass, "onContinueClick");
        logger.info("pressed");
        saveProfile();
    }


    /**
     * Resets tag state after a save: it deletes tags.ser for the current app code and records
     * today's date as LastProfileResetDate. It then reloads profile settings, cleans old tags and
     * deletes cached notifications.
     */
    private void saveLivedInTags() {
        Logger logger = new Logger(mClass,"saveLivedInTags");

        Persist.delete(StartActivity.gAppCode, "tags.ser");
        // The date pattern is day, month and four-digit year separated by hyphens, in the device's
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String nowDateDMY = sdf.format(new Date());

        Data.writeString("LastProfileResetDate", nowDateDMY);

        logger.info("Set LastProfileResetDate >" + nowDateDMY + "<");

        StartActivity.loadProfileSettings("RV.save");

        Dratavel.cleanOldTags( true, "From Profile");
        CacheUtils.deleteNotifications(StartActivity.gAppCode, "RV.livedin");

    }


    /**
     * reqCode selects the step of the chain started by onResult. GET_MODEL leads to a selections
     * request, and GET_SELECTIONS leads to a screen change.
     */
    @Override
    public void onRestapiResult(int reqCode, int resultCode, JSONObject jobj) {
        String mMeth = "onRestapiResult";
        Logger logger = new Logger(mClass, mMeth);

        logger.info("RequestCode  resultCode " + resultCode);
        switch(reqCode) {
            case UrlConstants.GET_SELECTIONS:
            {
                logger.info("GET_SELECTIONS, res " + resultCode);
                // For a lived-in app the menu opens whatever the selections reply was. resultCode
                // is not checked in this case.
                if(Dratavel.isLivedIn()) {
                    logger.info("Livedin app - always show menu");
                    changeToMenu();
                }
                else {
                    // With no categories loaded, nothing opens and this activity stays on screen.
                    // Otherwise, an empty or missing tag selection opens the profile screen.
                    if(StartActivity.gT2Categories != null) {
                        if (StartActivity.gT2SelectedTags == null || StartActivity.gT2SelectedTags.size() <= 0)
                            changeToProfile();
                        else
                            changeToMenu();
                    }
                    else
                        logger.warn("No profiles");

                }
                break;
            }
            case UrlConstants.GET_MODEL:
            {
                logger.info("GET_MODEL, res " + resultCode);
                // A resultCode of 0 ends the chain here, so no selections are requested and the
                // screen stays open.
                if(resultCode == 0) {
                    logger.error("Failed to obtain model");
                    break;
                }
                // Passing this as the callback brings the selections reply back here as
                // GET_SELECTIONS.
                StartActivity.gRestapi.reqSelections(StartActivity.gAppCode, "RV.onRestapi", this);
                break;
            }

            case UrlConstants.GET_CATS: {
                logger.info("GET_CATS, res " + resultCode);
                // Only a positive resultCode opens the menu.
                if(resultCode > 0)
                    changeToMenu();
                break;

            }
             default:
                logger.error("Unexpected reqcode " + reqCode);
                break;
        } // end of switch
    } // end of onRestapiResult





    /**
     * Checks the fields in a fixed order: email, first name, surname, contact number. Each later
     * check runs only while errMsg is still null, so only the first failure is reported, as a
     * single toast. A field view that cannot be found counts as invalid.
     */
    private void saveProfile() {
        Logger logger = new Logger(mClass, "saveProfile");
        logger.info("pressed");

        String newEmail = null;
        String newFirstname = null;
        String newLastname = null;
        String newContactNo = null;

        String errMsg = null;


        EditText vw = findViewById(R.id.reg_email);
        if(vw != null) {
            newEmail = vw.getText().toString();

            // An email must be non-blank and contain '@'. For example, "a@b" passes, while "ab"
            // and "   " fail.
            if(newEmail == null || newEmail.trim().length() <= 0 || newEmail.indexOf('@') == -1)
                errMsg = getString(R.string.reginvalidemail);
        }
        else {
            errMsg =  getString(R.string.reginvalidemail);
        }
        if(errMsg == null) {
            vw = findViewById(R.id.reg_firstname);
            if (vw != null) {
                newFirstname = vw.getText().toString();

                if(newFirstname == null || newFirstname.trim().length() <= 0)
                    errMsg = getString(R.string.reginvalidfirstname);
            } else {
                errMsg = getString(R.string.reginvalidfirstname);
            }
        }
        if(errMsg == null) {
            vw = findViewById(R.id.reg_lastname);
            if(vw != null) {
                newLastname = vw.getText().toString();

                if(newLastname == null || newLastname.trim().length() <= 0)
                    errMsg = getString(R.string.reginvalidlastname);
            }
            else {
                errMsg = getString(R.string.reginvalidlastname);
            }
        }
        if(errMsg == null) {
            vw = findViewById(R.id.reg_contactno);
            if(vw != null) {
                newContactNo = vw.getText().toString();

                if(newContactNo == null || newContactNo.trim().length() <= 0)
                    errMsg = getString(R.string.reginvalidphoneno);
            }
            else
                errMsg = getString(R.string.reginvalidphoneno);
        }

        if(errMsg == null) {

            // Stored emails are trimmed by saveChanges, so the trimmed new value is compared with
            // them. The comparison must happen before saveChanges overwrites regemail, or the two
            // would always match. The activation toast shows only when no email was stored or the
            // email differs.
            String regemail = Data.getString("regemail");
            if(regemail == null || !newEmail.trim().equals(regemail))
                Toast.makeText(getApplicationContext(), "Your registration is now active", Toast.LENGTH_LONG).show();

            logger.info("Has Changed - submit registration");
            // Runs on every valid save, whether or not any field changed.
            saveChanges(newEmail, newFirstname, newLastname, newContactNo);

            saveLivedInTags();

            // If the registration code is null, sendRegDetails logs it and sends nothing, but the
            // details are already stored locally by this point.
            String regCode = Model.getRegCode();

            sendRegDetails(regCode, newEmail, newFirstname, newLastname, newContactNo);
        }
        else {
            Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
        }
    } // end of saveProfile


    /**
     * The lifecycle overrides below only call the superclass and log.
     */
    @Override
    public void onPause() {
        String mMeth = "onPause";

        super.onPause();
        Logger logger = new Logger(mClass, mMeth);
        logger.info("========  OnPause   =====");
    }
    @Override
    public void onRestart() {
        String mMeth = "onRestart";

        super.onRestart();
        Logger logger = new Logger(mClass, mMeth);
        logger.info("========  OnRestart   =====");
    }
    @Override
    public void onResume() {
        String mMeth = "onResume";

        super.onResume();
        Logger logger = new Logger(mClass, mMeth);
        logger.info("========  OnResume   =====");
    }


    /**
     * Tells the profile screen it was opened from here through the "caller" extra. finish runs
     * even if startActivity throws, so this screen closes either way.
     */
    private void changeToProfile() {
        Logger logger = new Logger(mClass, "changeProfile");
        logger.info("called");
        try {
            Intent menuIntent = new Intent();
            menuIntent.putExtra("caller", "registrationview");
            menuIntent.setClass(this, ProfileViewActivity.class);
            startActivity(menuIntent);
        }
        catch(Exception ex) {
            logger.error("Exc: " + ex.getMessage());
        }
        this.finish();
    }


    /**
     * Opens the menu screen and closes this one; if the launch fails, the exception is logged and
     * the screen still closes.
     */
    private void changeToMenu() {
        Logger logger = new Logger(mClass, "changeToMenu");
        logger.info("called");
        try {
            Intent menuIntent = new Intent();
            menuIntent.setClass(this, MenuViewActivity.class);
            startActivity(menuIntent);
        }
        catch(Exception ex) {
            logger.error("Exc: " + ex.getMessage());
        }
        this.finish();
    } // end of changeToMenu

    public void onBackClick(View v) {
        onBackPressed();
    }
    /**
     * Only finishes the activity, with no result set for any caller.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }

    /**
     * Callers must pass four non-null values. saveProfile calls this only after reading and
     * checking all four. Values are trimmed before storing, while the log line records them as
     * entered.
     */
    private void saveChanges(String newEmail, String newFirstname, String newLastname, String newContactNo) {
        Logger logger = new Logger(mClass, "saveChanges");

        Toast.makeText(getApplicationContext(), getString(R.string.profilesaving), Toast.LENGTH_SHORT).show();

        Data.writeString("regemail", newEmail.trim());
        Data.writeString("regfirstname", newFirstname.trim());
        Data.writeString("regsurname", newLastname.trim());
        Data.writeString("regcontactno", newContactNo.trim());

        logger.info("Email >" + newEmail + "< First >" + newFirstname + "< Last >" + newLastname + "< ContactNo >" + newContactNo + "<");
    }

    /**
     * Only logs the request and result codes; no result is acted on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String mMeth = "onActivityResult";
        super.onActivityResult(requestCode, resultCode, data);
        Logger logger = new Logger(mClass, mMeth);
        logger.info("==== ReqCode " + requestCode + " resultCode " + resultCode + " ===");
    }



    /**
     * status false means the request failed. The HTTP status comes from Volley's networkResponse
     * and stays 0 when there is none, for example when no response was received. 401 gets its own
     * message; every other failure gets the generic one.
     */
    @Override
    public void onResult(int requestCode, boolean status, JSONObject jobj, VolleyError errobj, ProgressDialog pd) {
        String mMeth = "onResult";
        Logger logger = new Logger(mClass, mMeth);

        logger.info("ReqCode " + requestCode + " success " + status + " jsonStr >" + (jobj != null ? jobj.toString() : null) + "<");

        if (!status) {
            int statusCode = 0;

            if(errobj != null && errobj.networkResponse != null)
                statusCode = errobj.networkResponse.statusCode;

            logger.info("StatusCode " + statusCode);
            if (statusCode == 401)
                Toast.makeText(this, "Your registration id is not recognised", Toast.LENGTH_LONG).show();
            else {
                logger.error("Error for ReqCode " + requestCode + " success " + status + "< statusCode " + statusCode);
                Toast.makeText(this, "Unrecognised or disabled registration id please correct as necessary and again", Toast.LENGTH_LONG).show();
            }
        } else {

            switch (requestCode) {
                case UrlConstants.PUT_OCPM_REG: {
                    logger.info("PUT_OCPM_REG, succ " + status);

                    String sitename;

                    if (jobj != null) {
                        // optString returns an empty string when siteName is absent, so "desc" is
                        // always written on a non-null reply.
                        sitename = jobj.optString("siteName");
                        Data.writeString("desc", sitename);
                        // The global app code is replaced even when the reply has no appCode, in
                        // which case it becomes null and no model is requested.
                        StartActivity.gAppCode = jobj.optString("appCode", null);

                        if (StartActivity.gAppCode != null) {
                            Data.writeString("dratavel_appcode", StartActivity.gAppCode);

                            logger.info("site >" + sitename + "<, req DefModel for AC >" + StartActivity.gAppCode + "<");
                            // Passing this as the callback continues the chain in onRestapiResult
                            // under GET_MODEL.
                            StartActivity.gRestapi.reqModel(StartActivity.gAppCode, "json/defaults.json", "getLicenseApi", this);
                        }
                        else {
                            logger.error("No appcode");
                        }
                    } else
                        logger.error("PUT_OCPM_REG JSONOBJ is null");
                    break; // end of PUT_OCPM_REG
                } // end of scope
                case UrlConstants.GET_MODEL: {
                    logger.info("GET_MODEL, succ " + status);
                    // Only logged here.
                    break; // end of GET_MODEL
                }
                default: {
                    logger.error("Unexpected req " + requestCode);
                    break;
                }
            } // end of switch
        } // end of okay
    } // end of onResult


    /**
     * Sends the registration to the server as PUT_OCPM_REG. A null Restapi or a null regid means
     * nothing is sent.
     */
    private void sendRegDetails(String regid, String email, String firstname, String lastname, String phoneNo) {
        Logger logger = new Logger(mClass, "sendRegDetails");
        logger.info("RegId >" + regid + "<");

        if(StartActivity.gRestapi == null) {
            logger.error("RestApi Not initialised");
            return;
        }
        if(regid == null) {
            logger.error("RegID is null");
            return;
        }

        // Uses the global app code when set, and otherwise the one from Restapi.determineAppCode.
        String acode = (StartActivity.gAppCode == null ? Restapi.determineAppCode() : StartActivity.gAppCode),
                deviceId = "android",
                jwtKey = "YOUR_API_KEY";

        HashMap<String, String> hdrs = new HashMap<String, String>();
        // The Authorization value comes from getBasicAuth using the app code, device id and key
        // above.
        String jwtAuth = StartActivity.gRestapi.getBasicAuth(acode, deviceId, jwtKey);

        // Every registration field travels as a request header; the body argument is null.
        hdrs.put("Authorization", jwtAuth);
        hdrs.put("regid", regid);
        hdrs.put("email", email);
        hdrs.put("contactno", phoneNo);
        hdrs.put("firstname", firstname);
        hdrs.put("lastname", lastname);

        // The reply arrives in onResult with the request code PUT_OCPM_REG.
        NetworkController.getInstance().connect(this, UrlConstants.PUT_OCPM_REG, Request.Method.PUT, hdrs, null, this);
    }

}
