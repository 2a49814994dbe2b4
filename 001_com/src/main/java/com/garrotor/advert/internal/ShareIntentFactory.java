package com.garrotor.advert.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class ShareIntentFactory
{

    static Intent createSmsIntent(@NonNull Context context, String headline, String body, String imageSdFullPath)
    {
        // If both parts are given, the text is the headline, two line separators, then the body;
        // one part alone is used as is; if neither is given, the text is empty. For example,
        // "Sale" and "Today only" become "Sale", a blank line, then "Today only".
        String question =
                headline != null && body != null ? String.format("%s%n%n%s", headline, body) :
                        headline != null ? headline :
                                body != null ? body : "";


        Intent smsIntent = null;

        // Does the call to action have an image associated with it?
        if(!TextUtils.isEmpty(imageSdFullPath)) // User Picture Message
        {
            // Build a string to query the package manager to see if it can handle "mms:"
            smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mms:"));
            // Query the package manager to see if it can handle "mms:"
            List<ResolveInfo> ri = context.getPackageManager().queryIntentActivities(smsIntent, 0);
            // Multiple messaging clients can handle "mms:"
            if(ri.size() > 1) {
                // The for loop's update clause adds the intent built in the loop body, so after n
                // handlers the list holds n intents, one per package, in label order.
                List<Intent> targetedShareIntents = new ArrayList<Intent>();

                // Sort the list of applications that are available to handle "mms:"
                Collections.sort(ri, new LabelComparator(context));
                // Because more than one handler exists, the list is never empty when its last
                // intent is removed. That intent becomes the chooser's target, and the rest are
                // offered first. For example, with labels Chat, Messages and Zeta, Zeta's intent
                // is the target.
                ResolveInfo resolveInfo;

                // Create an intent for each messaging client
                for (Iterator iterator = ri.iterator(); iterator.hasNext(); targetedShareIntents.add(smsIntent)) {
                    resolveInfo = (ResolveInfo) iterator.next();

                    smsIntent = new Intent(android.content.Intent.ACTION_SEND);
                    smsIntent.putExtra("android.intent.extra.TEXT", question);
                    smsIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(imageSdFullPath)));
                    smsIntent.setType("image/*");
                    smsIntent.setPackage(resolveInfo.activityInfo.packageName);
                 }

                // Create a Chooser intent
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), "Complete action using");
                // Attach the list of all the Intents we just created
                chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", (Parcelable[])targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                // Return the Intent to be executed
                return chooserIntent;

            }
            // One messaging client can handle "mms:"
            else if (ri.size() == 1)
            {

                // Create an intent targeting the package of the only client
                smsIntent = new Intent(android.content.Intent.ACTION_SEND);
                smsIntent.putExtra("android.intent.extra.TEXT", question);
                smsIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(imageSdFullPath)));
                smsIntent.setType("image/*");
                // With exactly one handler, the intent goes to that package directly, with no
                // chooser.
                smsIntent.setPackage(ri.get(0).activityInfo.packageName);


                return smsIntent;

            }

            // No messaging client can handle "mms:"
            return null;
        }
        else {

            // Do not associate an image with this call to action
            smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
            // On this path the sms: intent is returned without checking for a handler, so it is
            // never null here; the text travels in the "sms_body" extra.
            smsIntent.putExtra("sms_body", question);
        }


        return smsIntent;
    }


    static Intent createEmailIntent(@NonNull Context context, String headline, String body, String imageSdFullPath)
    {
        String question =
                headline != null && body != null ? String.format("%s%n%n%s", headline, body) :
                        headline != null ? headline :
                                body != null ? body : "";


        // Does the call to action have an image associated with it?
        if(!TextUtils.isEmpty(imageSdFullPath))
        {
            // As in createSmsIntent, this mailto: query only finds mail apps; with an image the
            // returned intents are ACTION_SEND image intents per package.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            List<ResolveInfo> ri = context.getPackageManager().queryIntentActivities(emailIntent, 0);
            // The chooser is built the same way as for SMS: sorted by label, one intent per
            // package, the last one is the target and the others come first.
            if(ri.size() > 1)
            {

                List<Intent> targetedShareIntents = new ArrayList<Intent>();

                Collections.sort(ri, new LabelComparator(context));

                ResolveInfo resolveInfo;

                for (Iterator iterator = ri.iterator(); iterator.hasNext(); targetedShareIntents.add(emailIntent)) {
                    resolveInfo = (ResolveInfo) iterator.next();

                    emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.putExtra("android.intent.extra.TEXT", question);
                    emailIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(imageSdFullPath)));
                    emailIntent.setType("image/*");

                    emailIntent.setPackage(resolveInfo.activityInfo.packageName);
                }

                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), "Complete action using");
                chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", (Parcelable[])targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));

                return chooserIntent;

            }else if (ri.size() == 1)
            {
                emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra("android.intent.extra.TEXT", question);
                emailIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(imageSdFullPath)));
                emailIntent.setType("image/*");
                emailIntent.setPackage(ri.get(0).activityInfo.packageName);

                return emailIntent;

            }

        }
        else {

            // Do not associate an image with this call to action
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            // With no image there is no handler check: the SENDTO mailto: intent with the text is
            // returned whatever is installed.
            emailIntent.putExtra("android.intent.extra.TEXT", question);


            return emailIntent;
        }


        // Reached only with an image path when no app answers the mailto: query.
        return null;
    }



    static Intent createTwitterIntent(@NonNull Context context, String headline, String body, String imageSdFullPath)
    {
        // Here headline and body are joined with a comma and space instead of blank lines, for
        // example "Sale, Today only".
        String question =
            headline != null && body != null ? String.format("%s, %s", headline, body) :
                headline != null ? headline :
                    body != null ? body : "";

        Intent twitterIntent;

        if(!TextUtils.isEmpty(imageSdFullPath))
        {
            twitterIntent = new Intent(Intent.ACTION_SEND);
            twitterIntent.putExtra(android.content.Intent.EXTRA_TEXT, question);
            twitterIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageSdFullPath)));
            twitterIntent.setType("image/*");
        }
        else
        {
            twitterIntent = new Intent(Intent.ACTION_SEND);
            twitterIntent.putExtra(android.content.Intent.EXTRA_TEXT, question);
            twitterIntent.setType("text/plain");
        }


        boolean hasTwitter = false;
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> list = manager.queryIntentActivities(twitterIntent, 0);
        for (ResolveInfo info : list)
        {
            if (info.activityInfo.packageName.toLowerCase(Locale.US).startsWith("com.twitter.android"))
            {
                hasTwitter = true;
                twitterIntent.setPackage(info.activityInfo.packageName);
                break;
            }
        }

        // Null means no matching app is installed or none accepts this content type.
        return hasTwitter ? twitterIntent : null;
    }


    static Intent createFacebookIntent(@NonNull Context context, String question, String imageSdFullPath)
    {

        Intent facebookIntent;

        // Unlike the other builders, this one takes a single ready text instead of headline and
        // body; a null text is sent as empty.
        if (question == null) {
            question = "";
        }

        if(!TextUtils.isEmpty(imageSdFullPath))
        {
            facebookIntent = new Intent(Intent.ACTION_SEND);
            facebookIntent.putExtra(android.content.Intent.EXTRA_TEXT, question);
            facebookIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageSdFullPath)));
            facebookIntent.setType("image/*");
        }
        else
        {
            facebookIntent = new Intent(Intent.ACTION_SEND);
            facebookIntent.putExtra(android.content.Intent.EXTRA_TEXT, question);
            facebookIntent.setType("text/plain");
        }


        boolean hasFacebook = false;
        PackageManager manager = context.getPackageManager();
        // Same lookup as the Twitter builder, with its own package prefix; the first match wins.
        List<ResolveInfo> list = manager.queryIntentActivities(facebookIntent, 0);
        for (ResolveInfo info : list)
        {
            if (info.activityInfo.packageName.toLowerCase(Locale.US).startsWith("com.facebook.katana"))
            {

                hasFacebook = true;
                facebookIntent.setPackage(info.activityInfo.packageName);
                break;
            }
        }



        return hasFacebook ? facebookIntent : null;
    }


    static Intent createShareIntent(String headline, String body, String imageSdFullPath)
    {
        String question =
                headline != null && body != null ? String.format("%s%n%n%s", headline, body) :
                        headline != null ? headline :
                                body != null ? body : "";

        Intent share;

        if(!TextUtils.isEmpty(imageSdFullPath))
        {
            share = new Intent(android.content.Intent.ACTION_SEND);
            share.putExtra(android.content.Intent.EXTRA_TEXT, question);
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageSdFullPath)));
            share.setType("image/*");
        }
        else
        {
            share = new Intent(android.content.Intent.ACTION_SEND);
            share.putExtra(android.content.Intent.EXTRA_TEXT, question);
            share.setType("text/plain");
        }


        // No package is set, so the system resolves it or asks the user; the intent is returned
        // even if nothing can handle it.
        return share;
    }


    /**
     * Raw Comparator that casts both items to ResolveInfo; it is only fit for the handler lists
     * sorted above.
     */
    private static class LabelComparator implements Comparator
    {
        private final PackageManager packageManager;

        LabelComparator(@NonNull Context context)
        {
            this.packageManager = context.getPackageManager();
        }

        /**
         * Compares the labels ignoring case, and loads both labels again from the package manager
         * on every comparison.
         */
        public int compareLabels(final ResolveInfo ri1, ResolveInfo ri2) {
            return ri1.loadLabel(packageManager).toString().compareToIgnoreCase(ri2.loadLabel(packageManager).toString());
        }

        @Override
        public int compare(final Object ro1, final Object ro2)
        {
            return compareLabels((ResolveInfo)ro1, (ResolveInfo)ro2);
        }
    }
}
