/*
 * Runs a hangman-style spelling game in which the player guesses a random English dictionary word
 * letter by letter while a pig drawing moves through seven miss stages, with an optional banner
 * and a periodic interstitial ad. onCreateView wires 28 buttons to onClick and calls resetGame,
 * which picks a word through getQuizString and lays out one blank image per letter. onClick
 * reveals matching blanks and counts hits and misses in shared fields, then opens a win or lose
 * dialog whose button calls resetGame again. A Timer started in onViewCreated posts updatePig to
 * the UI thread every 500 ms to redraw the pig from the miss count, and onDestroy cancels it and
 * destroys the banners.
 */
package com.talvebex.thaifastdictionary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.banner.BannerView;

import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the one click listener for every game button; each button's tag is its index in
 * gameButtons, which onClick uses to tell letters apart from the two hint buttons.
 */
public class HangpigFragment extends Fragment implements View.OnClickListener {
    /**
     * Created only when HMS is available; destroyed and cleared in onDestroy.
     */
    private BannerView bannerView;
    private AdView mAdView;
    /**
     * Created only on the GMS path, so without it this stays null and resetGame never shows an
     * interstitial.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Created once in onViewCreated and cancelled in onDestroy; the null check there keeps a
     * second schedule from starting while this one is alive.
     */
    private Timer timer;
    /**
     * Misses in the current round; 7 ends the round, blocks further clicks in onClick and selects
     * the last pig frame pair.
     */
    private int hpFailState = 0;
    /**
     * Animation phase, flipped between 0 and 1 on each updatePig tick to choose the a or b frame.
     */
    private int hpAniState = 0;
    /**
     * Counts revealed blank lines, not distinct letters, so it can be compared with
     * quizWord.length(); picking 'a' in "banana" adds 3.
     */
    private int hpCorrectCount = 0;
    //quizWord will store full quiz word for comparing with user answer
    private String hpPlayingWord = "";
    /**
     * quizMeaning fills both end-of-round dialogs; quizMeaningHint is the third line of that
     * meaning, or empty when there are fewer than three lines.
     */
    private String quizWord = "", quizMeaning = "", quizMeaningHint = "";
    /**
     * Indices 0 to 25 hold the buttons for a to z, 26 the letter hint and 27 the meaning hint;
     * this order must match the letter arithmetic in onClick.
     */
    private View[] gameButtons = new View[28];
    private Random rand = new Random();
    /**
     * Rounds started since the last interstitial.
     */
    private int mCurrentGamePlayCount = 0;
    /**
     * Stays 10 unless the remote config value replaces it on the GMS path.
     */
    private int mGamePlayCountBeforeInterstitial = 10;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_hangpig, container, false);
        RelativeLayout adContainer = view.findViewById(R.id.adViewContainer);
        // HMS is checked before GMS, so a device with both gets the Huawei banner and no
        // interstitial; with neither, no ad is added.
        if (adContainer != null && MainActivity.adsEnabled == true && MainActivity.GLOBAL_ADS_DISABLED == false) {
            if (HmsGmsUtil.isHmsAvailable(this.getContext())) {
                bannerView = new BannerView(getActivity());
                bannerView.setAdId("YOUR_HUAWEI_BANNER_AD_ID");
                bannerView.setBannerAdSize(BannerAdSize.BANNER_SIZE_360_57);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                adContainer.addView(bannerView, params);
                AdParam adParam = new AdParam.Builder().build();
                bannerView.loadAd(adParam);
            } else if (HmsGmsUtil.isGmsAvailable(this.getContext())) {
                final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                // The AdMob unit id is read from Firebase Remote Config under this key.
                String adUnitId = firebaseRemoteConfig.getString("tfdandroid_adsAdmobUnitIdHangPig");
                mAdView = new AdView(view.getContext());
                Log.i("remote_config", "Ad Unit ID Hangpig = " + adUnitId);
                mAdView.setAdUnitId(adUnitId);
                mAdView.setAdSize(MainActivity.instance.getAdmobAdSize());

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                adContainer.addView(mAdView, params);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
                // Failures are only logged; the empty banner view stays in the layout.
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        Log.d("TFD", "Hangpig banner ad failed to load " + errorCode);
                    }
                });

                //==== ADD ADMOB INTERSTITIAL AD ====
                mInterstitialAd = new InterstitialAd(getContext());
                String interstitialAdUnitId = firebaseRemoteConfig.getString("tfdandroid_adsAdmobInterstitialHangpigId");
                // Remote config returns a long, narrowed to int; it sets how many rounds pass
                // between interstitials.
                mGamePlayCountBeforeInterstitial = (int) firebaseRemoteConfig.getLong("tfdandroid_adsInterstitialGamePlayInterval");
                Log.i("remote_config", "Ad Unit ID Hangpig Interstitial = " + interstitialAdUnitId);
                // Set the adUnitId (read from remote config)
                mInterstitialAd.setAdUnitId(interstitialAdUnitId);
                // Load ads into Interstitial Ads
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                // Set to 0 so the resetGame call below brings it to 1 for the first round.
                mCurrentGamePlayCount = 0;
                // Reloading on close lets a later qualifying round find an ad ready in isLoaded().
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Load the next interstitial.
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                });
            }
        }

        ImageView hpImg = view.findViewById(R.id.imgHangpig);
        // The pig stays hidden until the updatePig ticks, which also keep it invisible while there
        // are no misses.
        hpImg.setAlpha(0.0f);

        gameButtons[0] = view.findViewById(R.id.hp_btnA);
        gameButtons[1] = view.findViewById(R.id.hp_btnB);
        gameButtons[2] = view.findViewById(R.id.hp_btnC);
        gameButtons[3] = view.findViewById(R.id.hp_btnD);
        gameButtons[4] = view.findViewById(R.id.hp_btnE);
        gameButtons[5] = view.findViewById(R.id.hp_btnF);
        gameButtons[6] = view.findViewById(R.id.hp_btnG);
        gameButtons[7] = view.findViewById(R.id.hp_btnH);
        gameButtons[8] = view.findViewById(R.id.hp_btnI);
        gameButtons[9] = view.findViewById(R.id.hp_btnJ);
        gameButtons[10] = view.findViewById(R.id.hp_btnK);
        gameButtons[11] = view.findViewById(R.id.hp_btnL);
        gameButtons[12] = view.findViewById(R.id.hp_btnM);
        gameButtons[13] = view.findViewById(R.id.hp_btnN);
        gameButtons[14] = view.findViewById(R.id.hp_btnO);
        gameButtons[15] = view.findViewById(R.id.hp_btnP);
        gameButtons[16] = view.findViewById(R.id.hp_btnQ);
        gameButtons[17] = view.findViewById(R.id.hp_btnR);
        gameButtons[18] = view.findViewById(R.id.hp_btnS);
        gameButtons[19] = view.findViewById(R.id.hp_btnT);
        gameButtons[20] = view.findViewById(R.id.hp_btnU);
        gameButtons[21] = view.findViewById(R.id.hp_btnV);
        gameButtons[22] = view.findViewById(R.id.hp_btnW);
        gameButtons[23] = view.findViewById(R.id.hp_btnX);
        gameButtons[24] = view.findViewById(R.id.hp_btnY);
        gameButtons[25] = view.findViewById(R.id.hp_btnZ);
        gameButtons[26] = view.findViewById(R.id.hp_hint);
        gameButtons[27] = view.findViewById(R.id.btnHintMeaning);

        for(int i=0;i<gameButtons.length;i++)
        {
            // The tag is the plain index, boxed through Integer.valueOf; onClick compares it with
            // the blank line tags.
            gameButtons[i].setTag(i);
            gameButtons[i].setOnClickListener(this);
        }

        // Must follow the button setup, because resetGame re-enables every entry of gameButtons by
        // its alpha.
        resetGame(view);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        if(timer == null) {
            timer = new Timer();
            //hangpig ani timer, 500 ms
            final TimerTask taskAni = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the redraw is posted to the UI
                    // thread where views may be changed.
                    getActivity().runOnUiThread(updatePig);
                }
            };
            // First tick after 500 ms, then one every 500 ms.
            timer.scheduleAtFixedRate(taskAni, 500, 500);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if(bannerView!=null)
        {
            bannerView.destroy();
            bannerView = null;
        }
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        // Cancelling stops further updatePig posts once the fragment is destroyed.
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * Starts a round: may show the interstitial, clears counters and the hint text, re-enables all
     * buttons and rebuilds the blank lines for a new word; view must be the fragment root so the
     * find calls succeed.
     */
    private void resetGame(View view)
    {
        mCurrentGamePlayCount ++;

        // With an interval of 10 the counter reaches 11 on the eleventh round, the ad shows if
        // loaded and the counter restarts at 1; if it is not loaded the counter keeps rising so
        // the next round tries again.
        if(mCurrentGamePlayCount > mGamePlayCountBeforeInterstitial && mInterstitialAd != null) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                mCurrentGamePlayCount = 1;
            }
        }

        hpFailState = 0;
        hpAniState = 0;
        hpCorrectCount = 0;
        // Alpha 1 marks a button as unused; onClick treats any other alpha as already pressed.
        for(View v:gameButtons)
            v.setAlpha(1f);
        LinearLayout quizLayout = view.findViewById(R.id.quizLayout);
        // Old lines must go, or their tags would still match letters of the new word.
        quizLayout.removeAllViews();

        //clear old hint
        TextView txtHintMeaning = view.findViewById(R.id.txtHintMeaning);
        if(txtHintMeaning!=null) txtHintMeaning.setText("");

        // getQuizString also sets quizMeaning and quizMeaningHint on the way.
        quizWord = getQuizString();
        // Its letters are blanked out as they are chosen.
        hpPlayingWord = quizWord;

        Log.d("dict","quiz word = "+quizWord);

        for(int i=0;i<quizWord.length();i++)
        {
            ImageView char_line = new ImageView(getActivity());
            char_line.setImageResource(R.drawable.hp_line);
            char_line.setPadding(2,0,2,0);
            // The tag is the letter's offset from 'a', so 'c' gets 2, the same value as the
            // hp_btnC button's tag.
            char_line.setTag(Integer.valueOf((quizWord.charAt(i)-'a')));
            quizLayout.addView(char_line);
        }

    }

    @Override
    public void onClick(View view) {
        // After a loss or win, clicks are ignored until the dialog's button starts the next round.
        if(hpFailState >= 7 || hpCorrectCount >= quizWord.length())
            return;
        if(view.getAlpha()==1f)
        {
            view.setAlpha(0.3f);

            if(((Integer)view.getTag())==26)    //hint clicked
            {
                // Picks random positions until one holds a letter not yet chosen, then presses
                // that letter's button, which is still at alpha 1 since choosing a letter both
                // dims it and blanks it here. For "cat" with 'a' chosen, hpPlayingWord is "c t",
                // so position 0 or 2 is accepted.
                while(true)
                {
                    int pos = rand.nextInt(hpPlayingWord.length());
                    if(hpPlayingWord.charAt(pos)!=' ')  //previously correct char will be white space
                    {
                        Log.d("TFD","Hint (1): "+pos);
                        Log.d("TFD","Hint (2): "+hpPlayingWord.charAt(pos));
                        Log.d("TFD","Hint (3): "+(hpPlayingWord.charAt(pos)-'a'));
                        // The nested call runs the normal guess path, so the hint always reveals
                        // at least one line and never adds a miss.
                        onClick(gameButtons[hpPlayingWord.charAt(pos)-'a']);
                        break;
                    }
                }
                // Returning here keeps the hint press itself from being scored as a guess.
                return;
            }

            if(((Integer)view.getTag())==27)    //hint meaning clicked
            {
                View rootView = getView();
                if (rootView != null) {
                    TextView txtHintMeaning = rootView.findViewById(R.id.txtHintMeaning);
                    // An empty quizMeaningHint shows only the heading.
                    if(txtHintMeaning!=null) txtHintMeaning.setText("Hint\n"+quizMeaningHint);
                }
                return;
            }

            View rootView = getView();
            if (rootView != null) {
                boolean correctCharFound = false;
                LinearLayout quizLayout = rootView.findViewById(R.id.quizLayout);
                for (int i = 0; i < quizLayout.getChildCount(); i++) {
                    ImageView charLine = (ImageView)quizLayout.getChildAt(i);
                    // Both tags are Integers from Integer.valueOf with values 0 to 27, which Java
                    // caches, so reference equality here matches equal values.
                    if(charLine.getTag()==view.getTag())
                    {
                        Resources res = getContext().getResources();
                        // Tag 2 gives 'c', so the drawable looked up is hp_fnt_c.
                        char letter = (char)('a'+ (int) charLine.getTag());
                        int resId = res.getIdentifier("hp_fnt_" + letter, "drawable", getContext().getPackageName());
                        // API 21 and up use the overload that takes a theme, passed here as null.
                        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP)
                            charLine.setImageDrawable(res.getDrawable(resId, null));
                        else
                            charLine.setImageDrawable(res.getDrawable(resId));
                        correctCharFound=true;
                        hpCorrectCount++;
                    }
                }

                //remove character in result string to indicate that it has chosen already
                hpPlayingWord = hpPlayingWord.replace((char) ('a'+ (int)view.getTag()),' ');

                // Only a guess that matched no line counts as a miss.
                if(!correctCharFound)
                {
                    hpFailState ++;
                }

                //failed! show dialog
                if(hpFailState>=7) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Save me next time!");
                    builder.setMessage(quizMeaning);
                    builder.setIcon(R.drawable.hp_piglose);
                    builder.setPositiveButton("Next Puzzle", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // User clicked OK button
                            dialog.dismiss();
                            // getView() gives the current root, which resetGame needs for its find
                            // calls.
                            resetGame(getView());
                        }
                    });
                    // A non-cancelable dialog leaves its button as the only way to start the next
                    // round.
                    builder.setCancelable(false);
                    builder.show();
                }
                else if(hpCorrectCount>=quizWord.length())   //win
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Thanks for saving me!");
                    builder.setMessage(quizMeaning);
                    builder.setIcon(R.drawable.hp_pigwin);
                    builder.setPositiveButton("Next Puzzle", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // User clicked OK button
                            dialog.dismiss();
                            resetGame(getView());
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        }

    }

    /**
     * Draws random dictionary indexes until one passes every filter, stores its meaning and hint,
     * and returns the word lowercased.
     */
    private String getQuizString()
    {
        ThEnDictionary dict = MainActivity.getDictionaryInstance(getContext().getApplicationContext());
        int totalWord = dict.getTotalWordInDictionary();

        // With an empty dictionary the literal "error" is returned and played as the quiz word.
        if(totalWord <= 0)
            return "error";

        while (true) {
            int selectedWord = rand.nextInt(totalWord);
            String word = dict.readWord(selectedWord);
            if (ThEnDictionary.isThaiWord(word))
            {
                    continue;
            }

            String category[] = dict.getWordCategories(selectedWord);
            // Words with no category, or with "SL" as their only category, are skipped.
            if (category.length == 0 || (category.length == 1 && category[0].equals("SL")))
                continue;


            // Capitalised entries are rejected before lowercasing.
            if (Character.isUpperCase(word.charAt(0)))
                continue;

            String word_low = word.toLowerCase(Locale.ENGLISH);

            // Only a to z may appear, which keeps every letter offset inside the 26 letter
            // buttons.
            if (!word_low.matches("^[a-z]*$"))
                continue;
            // Lengths must be 3 to 12, so "go" (2) and "approximately" (13) are rejected.
            if (word_low.length() < 3 || word_low.length() > 12)
                continue;
            // Words ending in "ed" or "ing" and entries ending in "." or "!" are rejected.
            if (word_low.endsWith("ed") || word_low.endsWith("ing") || word_low.endsWith(".") || word_low.endsWith("!"))
                continue;

            quizMeaning = dict.getPlainTextMeaningOfWord(selectedWord);
            String meaningSplitByNewLine[] = quizMeaning.split("\n");
            quizMeaningHint = "";
            // Index 2 is the third line of the plain-text meaning.
            if (meaningSplitByNewLine.length >= 3)
                quizMeaningHint = meaningSplitByNewLine[2];

            Log.d("TFD", "getQuizString: "+word_low);

            return word_low;
        }

    }

    /**
     * Redraws the pig on each tick: hpAniState picks frame a or b and hpFailState picks the pair,
     * with 0 misses hiding the image and 7 or more showing the final pair.
     */
    private Runnable updatePig = new Runnable() {

        @Override
        public void run() {
            hpAniState++;
            hpAniState = hpAniState%2;
            // Any exception in the redraw is caught and ignored, so that tick simply changes
            // nothing further.
            try {
                View rootView = getView();
                if (rootView != null) {
                    ImageView imgHangpig = rootView.findViewById(R.id.imgHangpig);
                    // Alpha returns to 1 every tick so the pig shows from the first miss on; the
                    // zero-miss branch below hides it again.
                    imgHangpig.setAlpha(1f);

                    if (hpFailState <= 0) {
                        imgHangpig.setAlpha(0f);
                        if (hpAniState == 0)
                            imgHangpig.setImageResource(R.drawable.hp_hangpig1a);
                        else
                            imgHangpig.setImageResource(R.drawable.hp_hangpig1b);
                    } else if (hpFailState == 1) {
                        if (hpAniState == 0)
                            imgHangpig.setImageResource(R.drawable.hp_hangpig1a);
                        else
                            imgHangpig.setImageResource(R.drawable.hp_hangpig1b);
                    } else if (hpFailState == 2) {
                        if (hpAniState == 0)
                            imgHangpig.setImageResource(R.drawable.hp_hangpig2a);
                        else
                            imgHangpig.setImageResource(R.drawable.hp_hangpig2b);
                    } else if (hpFailState == 3) {
                        if (hpAniState == 0)
                            imgHangpig.setImageResource(R.drawable.hp_hangpig3a);
                        else
                            imgHangpig.setImageResource(R.drawable.hp_hangpig3b);
                    } else if (hpFailState == 4) {
                        if (hpAniState == 0)
                            imgHangpig.setImageResource(R.drawable.hp_hangpig4a);
                        else
                            imgHangpig.setImageResource(R.drawable.hp_hangpig4b);
                    } else if (hpFailState == 5) {
                        if (hpAniState == 0)
                            imgHangpig.setImageResource(R.drawable.hp_hangpig5a);
                        else
                            imgHangpig.setImageResource(R.drawable.hp_hangpig5b);
                    } else if (hpFailState == 6) {
                        if (hpAniState == 0)
                            imgHangpig.setImageResource(R.drawable.hp_hangpig6a);
                        else
                            imgHangpig.setImageResource(R.drawable.hp_hangpig6b);
                    } else if (hpFailState >= 7) {
                        if (hpAniState == 0)
                            imgHangpig.setImageResource(R.drawable.hp_hangpig7a);
                        else
                            imgHangpig.setImageResource(R.drawable.hp_hangpig7b);
                    }
                }
            }catch(Exception e){}
        }
    };

}
