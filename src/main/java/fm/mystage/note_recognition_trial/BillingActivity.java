/*
 * Base activity whose onCreate calls the billing setup hook; subclasses supply the handler, toast
 * and billing refresh, and handle navigation item selections.
 */
package fm.mystage.note_recognition_trial;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;

import fm.mystage.note_recognition_trial.billing.Billings;
import fm.mystage.note_recognition_trial.util.Logger;

public abstract class BillingActivity extends AppCompatActivity
implements NavigationView.OnNavigationItemSelectedListener  {
    private static final String LOG_TAG = "BillingActivity";

    protected abstract void refreshBillings();
    protected abstract Handler getHandler();
    protected abstract void toast(String msg);

    //TODO init all billing related stuff here!
    protected void initBillings(){
        Logger.d(LOG_TAG, "Initiating Purchases");
    }
    protected void purchaseItem(Billings.Sku sku){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so any override of initBillings executes before the code that
        // follows a subclass's own super.onCreate call.
        initBillings();
    }
}
