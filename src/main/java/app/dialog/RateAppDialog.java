/*
 * Decides from the default shared preferences whether to build a rate-the-app dialog, and returns
 * it unshown, or returns null. Two preferences hold the state: "current_version" stores the
 * version seen last, and "rate_app" records whether asking is suppressed. The first call stores
 * rate_app true and version 0, so no dialog appears. A later call with a stored 0, or with a newer
 * installed versionCode, resets rate_app to false and builds the dialog. The rate and "no thanks"
 * buttons set rate_app back to true until the version rises again; "remind later" only dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

/**
 * Создаёт диалоговое окно с просьбой оценить приложение или возвращает null, если его показывать не нужно.
 */
public abstract class RateAppDialog {

    public static Dialog showRateDialog(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 means nothing has been stored yet.
        final int currentVersion = prefs.getInt("current_version", -1);

        final SharedPreferences.Editor editor = prefs.edit();
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int version = pInfo.versionCode;

        // Example trace: the first call sees -1 and stores (true, 0), so it returns null. The next
        // call sees 0 and stores (false, 12) for versionCode 12, so it builds the dialog. Later
        // calls with versionCode 12 match neither branch and keep whatever the buttons last
        // stored.
        if (currentVersion == -1) {
            editor.putBoolean("rate_app", true); // изменяет значение опции
            editor.putInt("current_version", 0);
        } else if (currentVersion == 0 || version > currentVersion) {
            editor.putBoolean("rate_app", false);
            editor.putInt("current_version", version);
        }
        editor.apply();

        // apply updates the in-memory preferences at once, so this read already sees the values
        // written just above.
        final boolean rateApp = prefs.getBoolean("rate_app", false);
        // Диалоговое окно нужно, только если флаг rate_app сброшен (например, после обновления версии).
        if (!rateApp) {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.rate_dialog);
            dialog.setTitle(R.string.selector_dialog_title);
            final Button btnRateApp = dialog.findViewById(R.id.btnRateApp);
            final Button btnRemindLater = dialog.findViewById(R.id.btnRemindLater);
            final Button btnNoThanks = dialog.findViewById(R.id.btnNoThanks);
            final Button btnShare = dialog.findViewById(R.id.btnShare);
            // обработчик для кнопки "оценить приложение".
            btnRateApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Suppresses future prompts and opens the store page, but leaves this dialog
                    // open.
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putBoolean("rate_app", true);
                    editor.apply();
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")));
                }
            });
            // обработчик для кнопки "Напомнить позже".
            btnRemindLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // просто закрывается диалоговое окно.
                    dialog.dismiss();
                }
            });
            // обработчик для кнопки "Нет, спасибо".
            btnNoThanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Изменяет значение параметра, чтобы диалоговое окно больше не показывалось.
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putBoolean("rate_app", true); // изменяет значение опции
                    editor.apply();
                    dialog.dismiss(); // диалоговое окно закрывается
                }
            });

            // обработчик для кнопки Поделиться
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shares the store link as plain text through a chooser without touching the
                    // stored flags, so the prompt can appear again.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.link_on_google_play));
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_on_social_media)));
                }
            });
            // The caller must show the returned dialog itself.
            return dialog;
        }
        // null when asking is suppressed, which includes the very first call.
        return null;
    }
}
