/*
 * Looks up English and Thai words in a read-only binary dictionary that is copied from the app
 * assets into internal storage and read through one RandomAccessFile. The constructor copies the
 * file if needed, then reads the word count and the category names. After that, getIndexForWord
 * binary-searches the sorted offset table, and the readers seek to a word record and parse its
 * null-terminated strings. All readers share the file pointer of dbFile, so each one seeks before
 * it reads, and calls from several threads would interleave their seeks. When the file could not
 * be opened, dbFile stays null and the readers return empty results instead of throwing.
 */
package com.talvebex.thaifastdictionary;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Holds the open database file, the word count and the category names, all read once in the
 * constructor; every lookup after that reads the file again rather than caching records. DB_NAME
 * is both the asset name and the file name in internal storage.
 */
public class ThEnDictionary {

    // Database layout (integers are stored byte-swapped):
    // u32 Number of words
    // u32[NumberOfWords] Offsets of the word records
    // u8 Number of categories, followed by 6-byte category names
    //
    // Each word record holds null-terminated UTF-8 strings:
    //     word, UK IPA, US IPA
    //     then repeated: meaning, u8 category index, u8, sync, sample

    private static final String DB_NAME = "thendict01.bin";
    /**
     * DEBUG_TAG marks the loading and copying messages, while searchForWordIndex logs under its
     * own tag.
     */
    public static final String DEBUG_TAG = "TFD";
    public static final String DEBUG_TAG_ADS = "TFDADS";
    /**
     * Static, so one choice of UK or US pronunciation applies to every instance; getIPAOfWord and
     * getHtmlTextMeaningOfWord read it on each call, so a change takes effect on the next lookup.
     */
    protected static LanguageMode langMode = LanguageMode.uk;
    /**
     * Null until the constructor opens the file; the null check at the top of each reader is what
     * makes lookups return defaults when opening failed.
     */
    private RandomAccessFile dbFile = null;
    /**
     * Count read from the first four bytes of the file; it bounds the offset table, which holds
     * one four-byte slot per word starting at byte 4, so slot i sits at 4 * i + 4.
     */
    private int totalWordInDictionary = 0;
    /**
     * Category names in file order, so the category byte of a meaning is an index into this list;
     * each name is its 6-byte field with the padding trimmed.
     */
    private ArrayList<String> categoryList = null;
    /**
     * Set by the constructor when the asset copy or the reading of the header fails, and never
     * cleared afterwards, so callers check it once after construction.
     */
    public boolean isErrorLoading = false;
    /**
     * Rows of five cells: infinitive, simple past, alternative simple past, past participle and
     * alternative past participle, with null where no alternative exists. getHtmlTextMeaningOfWord
     * finds the first cell equal to the headword in any column and rounds its index down to a
     * multiple of five to reach the row, so looking up a past form still shows the whole row. For
     * a word that appears in several rows, only the row holding its first occurrence is used.
     */
    private String[] irregularVerb = {
            "abide", "abided", "abode", "abided",null,
            "alight", "alighted",  "alit", "alighted", "alit",
            "arise", "arose", null, "arisen", null,
            "awake", "awakened", "awoke", "awakened", "awoken",
            "backbite", "backbit", null, "backbitten", null,
            "backslide", "backslid", null, "backslidden", "backslid",
            "be", "was", "were", "been", null,
            "bear", "bore", null, "born", "borne",
            "beat", "beat", null, "beaten", "beat",
            "become", "became", null, "become", null,
            "befall", "befell", null, "befallen", null,
            "beget", "begat", "begot", "begotten", null,
            "begin", "began", null, "begun", null,
            "behold", "beheld", null, "beheld", null,
            "bend", "bent", null, "bent", null,
            "bereave", "bereaved", "bereft", "bereaved ", "bereft",
            "beseech", "besought", "beseeched", "besought", "beseeched",
            "bet", "bet", "betted", "bet", "betted",
            "bid", "bid", "bade", "bidden", null,
            "bid", "bid", null, "bid", null,
            "bind", "bound", null, "bound", null,
            "bite", "bit", null, "bitten", null,
            "bleed", "bled", null, "bled", null,
            "blow", "blew", null, "blown", null,
            "break", "broke", null, "broken", null,
            "breed", "bred", null, "bred", null,
            "bring", "brought", null, "brought", null,
            "broadcast", "broadcast", "broadcasted", "broadcast", "broadcasted",
            "browbeat", "browbeat", null, "browbeaten", "browbeat",
            "build", "built", null, "built", null,
            "burn", "burned", "burnt", "burned", "burnt",
            "burst", "burst", null, "burst", null,
            "bust", "busted", "bust", "busted", "bust",
            "buy", "bought", null, "bought", null,
            "cast", "cast", null, "cast", null,
            "catch", "caught", null, "caught", null,
            "chide", "chided", "chid", "chided", "chidden",
            "choose", "chose", null, "chosen", null,
            "clap", "clapped", "clapt", "clapped", "clapt",
            "cling", "clung", null, "clung", null,
            "clothe", "clothed", "clad", "clothed", "clad",
            "come", "came", null, "come", null,
            "cost", "cost", null, "cost", null,
            "creep", "crept", null, "crept", null,
            "crossbreed", "crossbred", null, "crossbred", null,
            "cut", "cut", null, "cut", null,
            "dare", "dared", "durst", "dared", "durst",
            "daydream", "daydreamed", "daydreamt", "daydreamed", "daydreamt",
            "deal", "dealt", null, "dealt", null,
            "dig", "dug", null, "dug", null,
            "disprove", "disproved", null, "disproved", "disproven",
            "dive", "dove", "dived", "dived", null,
            "dive", "dived", "dove", "dived", null,
            "do", "did", null, "done", null,
            "draw", "drew", null, "drawn", null,
            "dream", "dreamed", "dreamt", "dreamed", "dreamt",
            "drink", "drank", null, "drunk", null,
            "drive", "drove", null, "driven", null,
            "dwell", "dwelt", "dwelled", "dwelt", "dwelled",
            "eat", "ate", null, "eaten", null,
            "fall", "fell", null, "fallen", null,
            "feed", "fed", null, "fed", null,
            "feel", "felt", null, "felt", null,
            "fight", "fought", null, "fought", null,
            "find", "found", null, "found", null,
            "fit", "fitted", "fit", "fitted", "fit",
            "fit", "fit", "itted", "fit", "fitted",
            "flee", "fled", null, "fled", null,
            "fling", "flung", null, "flung", null,
            "fly", "flew", null, "flown", null,
            "forbear", "forbore", null, "forborne", null,
            "forbid", "forbade", null, "forbidden", null,
            "forecast", "forecast", null, "forecast", null,
            "forego", "forewent", null, "foregone", null,
            "foreknow", "foreknew", null, "foreknown", null,
            "foresee", "foresaw", null, "foreseen", null,
            "foreshow", "foreshowed", null, "foreshown", "foreshowed",
            "foretell", "foretold", null, "foretold", null,
            "forget", "forgot", null, "forgotten", "forgot",
            "forgive", "forgave", null, "forgiven", null,
            "forsake", "forsook", null, "forsaken", null,
            "forswear", "forswore", null, "forsworn", null,
            "fraught", "fraught", null, "fraught", null,
            "freeze", "froze", null, "frozen", null,
            "frostbite", "frostbit", null, "frostbitten", null,
            "gainsay", "gainsaid", null, "gainsaid", null,
            "get", "got", null, "gotten", "got",
            "gild", "gilded", "gilt", "gilded", "gilt",
            "give", "gave", null, "given", null,
            "go", "went", null, "gone", null,
            "grind", "ground", null, "ground", null,
            "grow", "grew", null, "grown", null,
            "hamstring", "hamstrung", null, "hamstrung", null,
            "handwrite", "handwrote", null, "handwritten", null,
            "hang", "hung", null, "hung", null,
            "hang", "hanged", "hung", "hanged", "hung",
            "have", "had", null, "had", null,
            "hear", "heard", null, "heard", null,
            "heave", "heaved", "hove", "heaved", "hove",
            "hew", "hewed", null, "hewn", "hewed",
            "hide", "hid", null, "hidden", null,
            "hit", "hit", null, "hit", null,
            "hold", "held", null, "held", null,
            "hurt", "hurt", null, "hurt", null,
            "inlay", "inlaid", null, "inlaid", null,
            "input", "input", "inputted", "input", "inputted",
            "inset", "inset", null, "inset", null,
            "interbreed", "interbred", null, "interbred", null,
            "interlay", "interlaid", null, "interlaid", null,
            "interweave", "interwove", "interweaved", "interwoven", "interweaved",
            "keep", "kept", null, "kept", null,
            "kneel", "knelt", "kneeled", "knelt", "kneeled",
            "knit", "knitted ", "knit", "knitted ", "knit",
            "know", "knew", null, "known", null,
            "lade", "laded", null, "laden ", "laded",
            "landslide", "landslid", null, "landslid", null,
            "lay", "laid", null, "laid", null,
            "lead", "led", null, "led", null,
            "lean", "leaned", "leant", "leaned", "leant",
            "leap", "leaped", "leapt", "leaped", "leapt",
            "learn", "learned", "learnt", "learned", "learnt",
            "leave", "left", null, "left", null,
            "lend", "lent", null, "lent", null,
            "let", "let", null, "let", null,
            "lie", "lay", null, "lain", null,
            "lie", "lied", null, "lied", null,
            "light", "lit", "lighted", "lit", "lighted",
            "lose", "lost", null, "lost", null,
            "make", "made", null, "made", null,
            "mean", "meant", null, "meant", null,
            "meet", "met", null, "met", null,
            "misbecome", "misbecame", null, "misbecome", null,
            "miscast", "miscast", null, "miscast", null,
            "misdeal", "misdealt", null, "misdealt", null,
            "misdo", "misdid", null, "misdone", null,
            "mishear", "misheard", null, "misheard", null,
            "mishit", "mishit", null, "mishit", null,
            "mislay", "mislaid", null, "mislaid", null,
            "mislead", "misled", null, "misled", null,
            "misread", "misread", null, "misread", null,
            "misspeak", "misspoke", null, "misspoken", null,
            "misspell", "misspelled", "misspelt", "misspelled", "misspelt",
            "misspend", "misspent", null, "misspent", null,
            "mistake", "mistook", null, "mistaken", null,
            "misunderstand", "misunderstood", null, "misunderstood", null,
            "mow", "mowed", null, "mowed", "mown",
            "offset", "offset", null, "offset", null,
            "outbid", "outbid", null, "outbid", null,
            "outdo", "outdid", null, "outdone", null,
            "outgrow", "outgrew", null, "outgrown", null,
            "outlay", "outlaid", null, "outlaid", null,
            "output", "output", "outputted", "output", "outputted",
            "outride", "outrode", null, "outridden", null,
            "outrun", "outran", null, "outrun", null,
            "outsell", "outsold", null, "outsold", null,
            "outshine", "outshined", "outshone", "outshined", "outshone",
            "outshoot", "outshot", null, "outshot", null,
            "outwear", "outwore", null, "outworn", null,
            "overbear", "overbore", null, "overborne", "overborn",
            "overbuild", "overbuilt", null, "overbuilt", null,
            "overcast", "overcast", null, "overcast", null,
            "overcome", "overcame", null, "overcome", null,
            "overdo", "overdid", null, "overdone", null,
            "overdraw", "overdrew", null, "overdrawn", null,
            "overeat", "overate", null, "overeaten", null,
            "overfeed", "overfed", null, "overfed", null,
            "overhang", "overhung", null, "overhung", null,
            "overhear", "overheard", null, "overheard", null,
            "overlay", "overlaid", null, "overlaid", null,
            "overleap", "overleaped", "overleapt", "overleaped", "overleapt",
            "overlie", "overlay", null, "overlain", null,
            "overpay", "overpaid", null, "overpaid", null,
            "override", "overrode", null, "overridden", null,
            "overrun", "overran", null, "overrun", null,
            "oversee", "oversaw", null, "overseen", null,
            "oversell", "oversold", null, "oversold", null,
            "overset", "overset", null, "overset", null,
            "overshoot", "overshot", null, "overshot", null,
            "oversleep", "overslept", null, "overslept", null,
            "overspend", "overspent", null, "overspent", null,
            "overspill", "overspilled", "overspilt", "overspilled", "overspilt",
            "overspread", "overspread", null, "overspread", null,
            "overtake", "overtook", null, "overtaken", null,
            "overthrow", "overthrew", null, "overthrown", null,
            "overwind", "overwound", null, "overwound", null,
            "overwrite", "overwrote", null, "overwritten", null,
            "partake", "partook", null, "partaken", null,
            "pay", "paid", null, "paid", null,
            "plead", "pleaded", "pled", "pleaded", "pled",
            "prepay", "prepaid", null, "prepaid", null,
            "presell", "presold", null, "presold", null,
            "preset", "preset", null, "preset", null,
            "proofread", "proofread", null, "proofread", null,
            "prove", "proved", null, "proven", "proved",
            "put", "put", null, "put", null,
            "quick-freeze", "quick-froze", null, "quick-frozen", null,
            "quit", "quit", "quitted", "quit", "quitted",
            "read", "read", null, "read", null,
            "reawake", "reawoke", null, "reawaken", null,
            "rebuild", "rebuilt", null, "rebuilt", null,
            "recast", "recast", null, "recast", null,
            "redo", "redid", null, "redone", null,
            "redraw", "redrew", null, "redrawn", null,
            "reeve", "reeved", "rove", "reeved", "rove",
            "refit", "refit", "refitted", "refit", "refitted",
            "refit", "refitted", "refit", "refitted", "refit",
            "rehear", "reheard", null, "reheard", null,
            "relay", "relaid", null, "relaid", null,
            "relay", "relayed", null, "relayed", null,
            "remake", "remade", null, "remade", null,
            "rend", "rent", "rended", "rent", "rended",
            "repay", "repaid", null, "repaid", null,
            "rerun", "reran", null, "rerun", null,
            "resell", "resold", null, "resold", null,
            "resend", "resent", null, "resent", null,
            "reset", "reset", null, "reset", null,
            "retake", "retook", null, "retaken", null,
            "retell", "retold", null, "retold", null,
            "rethink", "rethought", null, "rethought", null,
            "retread", "retread", null, "retread", null,
            "rewind", "rewound", null, "rewound", null,
            "rewrite", "rewrote", null, "rewritten", null,
            "rid", "rid", null, "rid", null,
            "ride", "rode", null, "ridden", null,
            "ring", "rang", null, "rung", null,
            "rise", "rose", null, "risen", null,
            "rive", "rived", null, "riven", "rived",
            "roughcast", "roughcast", null, "roughcast", null,
            "run", "ran", null, "run", null,
            "saw", "sawed", null, "sawed", "sawn",
            "say", "said", null, "said", null,
            "see", "saw", null, "seen", null,
            "seek", "sought", null, "sought", null,
            "sell", "sold", null, "sold", null,
            "send", "sent", null, "sent", null,
            "set", "set", null, "set", null,
            "sew", "sewed", null, "sewn", "sewed",
            "shake", "shook", null, "shaken", null,
            "shave", "shaved", null, "shaved", "shaven",
            "shear", "sheared", null, "sheared", "shorn",
            "shed", "shed", null, "shed", null,
            "shine", "shined", "shone", "shined", "shone",
            "shit", "shit", "shitted", "shit", "shitted",
            "shoe", "shoed ", "shod", "shoed", "shod",
            "shoot", "shot", null, "shot", null,
            "show", "showed", null, "shown", "showed",
            "shrink", "shrank", "shrunk", "shrunk", null,
            "shut", "shut", null, "shut", null,
            "sing", "sang", null, "sung", null,
            "sink", "sank", "sunk", "sunk", null,
            "sit", "sat", null, "sat", null,
            "slay", "slew", "slayed", "slain", "slayed",
            "slay", "slayed", null, "slayed", null,
            "sleep", "slept", null, "slept", null,
            "slide", "slid", null, "slid", null,
            "sling", "slung", null, "slung", null,
            "slink", "slinked", "slunk", "slinked", "slunk",
            "slit", "slit", null, "slit", null,
            "smell", "smelled", "smelt", "smelled", "smelt",
            "smite", "smote", null, "smitten", "smote",
            "sneak", "sneaked", "snuck", "sneaked", "snuck",
            "sow", "sowed", null, "sown", "sowed",
            "speak", "spoke", null, "spoken", null,
            "speed", "sped", "speeded", "sped", "speeded",
            "spell", "spelled", "spelt", "spelled", "spelt",
            "spend", "spent", null, "spent", null,
            "spill", "spilled", "spilt", "spilled", "spilt",
            "spin", "spun", null, "spun", null,
            "spit", "spit", "spat", "spit", "spat",
            "split", "split", null, "split", null,
            "spoil", "spoiled", "spoilt", "spoiled", "spoilt",
            "spoon-feed", "spoon-fed", null, "spoon-fed", null,
            "spread", "spread", null, "spread", null,
            "spring", "sprang", "sprung", "sprung", null,
            "stand", "stood", null, "stood", null,
            "stave", "staved", "stove", "staved", "stove",
            "steal", "stole", null, "stolen", null,
            "stick", "stuck", null, "stuck", null,
            "sting", "stung", null, "stung", null,
            "stink", "stunk", "stank", "stunk", null,
            "strew", "strewed", null, "strewn", "strewed",
            "stride", "strode", null, "stridden", null,
            "strike", "struck", null, "stricken", null,
            "strike", "struck", null, "struck", "stricken",
            "string", "strung", null, "strung", null,
            "strip", "stripped", "stript", "stripped", "stript",
            "strive", "strove", "strived", "striven", "strived",
            "sublet", "sublet", null, "sublet", null,
            "sunburn", "sunburned", "sunburnt", "sunburned", "sunburnt",
            "swear", "swore", null, "sworn", null,
            "sweat", "sweat", "sweated", "sweat", "sweated",
            "sweep", "swept", null, "swept", null,
            "swell", "swelled", null, "swollen", "swelled",
            "swim", "swam", null, "swum", null,
            "swing", "swung", null, "swung", null,
            "take", "took", null, "taken", null,
            "teach", "taught", null, "taught", null,
            "tear", "tore", null, "torn", null,
            "telecast", "telecast", null, "telecast", null,
            "tell", "told", null, "told", null,
            "think", "thought", null, "thought", null,
            "thrive", "thrived", "throve", "thrived", "thriven",
            "throw", "threw", null, "thrown", null,
            "thrust", "thrust", null, "thrust", null,
            "tread", "trod", null, "trodden", "trod",
            "typeset", "typeset", null, "typeset", null,
            "typewrite", "typewrote", null, "typewritten", null,
            "unbend", "unbent", null, "unbent", null,
            "unbind", "unbound", null, "unbound", null,
            "unbuild", "unbuilt", null, "unbuilt", null,
            "unclothe", "unclothed", "unclad", "unclothed", "unclad",
            "underbid", "underbid", null, "underbid", null,
            "underbuy", "underbought", null, "underbought", null,
            "undercut", "undercut", null, "undercut", null,
            "underfeed", "underfed", null, "underfed", null,
            "undergo", "underwent", null, "undergone", null,
            "underlay", "underlaid", null, "underlaid", null,
            "underlet", "underlet", null, "underlet", null,
            "underlie", "underlay", null, "underlain", null,
            "underrun", "underran", null, "underrun", null,
            "undersell", "undersold", null, "undersold", null,
            "undershoot", "undershot", null, "undershot", null,
            "understand", "understood", null, "understood", null,
            "undertake", "undertook", null, "undertaken", null,
            "underwrite", "underwrote", null, "underwritten", null,
            "undo", "undid", null, "undone", null,
            "undraw", "undrew", null, "undrawn", null,
            "unlade", "unladed", null, "unladen", "unladed",
            "unlay", "unlaid", null, "unlaid", null,
            "unlearn", "unlearned", "unlearnt", "unlearned", "unlearnt",
            "unmake", "unmade", null, "unmade", null,
            "unreeve", "unreeved", "unrove", "unreeved", "unrove",
            "unsay", "unsaid", null, "unsaid", null,
            "unwind", "unwound", null, "unwound", null,
            "uphold", "upheld", null, "upheld", null,
            "upset", "upset", null, "upset", null,
            "vex", "vexed", "vext", "vexed", "vext",
            "wake", "woke", "waked", "woken", "waked",
            "waylay", "waylaid", null, "waylaid", null,
            "wear", "wore", null, "worn", null,
            "weave", "wove", "weaved", "woven", "weaved",
            "wed", "wed", "wedded", "wed", "wedded",
            "weep", "wept", null, "wept", null,
            "wet", "wet", "wetted", "wet", "wetted",
            "whet", "whetted", null, "whetted", null,
            "win", "won", null, "won", null,
            "wind", "wound", null, "wound", null,
            "withdraw", "withdrew", null, "withdrawn", null,
            "withhold", "withheld", null, "withheld", null,
            "withstand", "withstood", null, "withstood", null,
            "wring", "wrung", null, "wrung", null,
            "write", "wrote", null, "written", null
    };
    /**
     * Maps category codes from the file to the labels shown as headings in the HTML view; codes
     * without an entry are shown as they stand. It is filled in the constructor after the
     * categories are read, so it stays empty if reading fails before that point.
     */
    private Hashtable<String,String> catagoryDefine = new Hashtable<String,String>();
    
    /**
     * Copies the database out of the assets when it is not yet in internal storage, then opens it
     * and reads the header. A failure in either step only sets isErrorLoading; the constructor
     * never throws for I/O errors, so the caller must check that flag.
     */
    public ThEnDictionary(Context ctx) {
        isErrorLoading = false;
        Log.d(DEBUG_TAG, "Openning dictionary database...");
        // A failed copy does not stop the attempt to open; if no file exists, the open below
        // throws FileNotFoundException, which sets the flag again and leaves dbFile null.
        if (!copyFileToInternalStorage(ctx, DB_NAME)) {
            isErrorLoading = true;
        }
        
        try {
                File binFile = new File(ctx.getFilesDir(), DB_NAME);
                Log.d(DEBUG_TAG, binFile.toString());
                // The copy in internal storage is read rather than the asset stream, because
                // RandomAccessFile needs a real file to seek in.
                dbFile = new RandomAccessFile(binFile, "r");
                dbFile.seek(0);
                totalWordInDictionary = dbFile.readInt();
                // readInt reads big-endian, but the file stores integers in the opposite byte
                // order, so every integer read from the file goes through this swap.
                totalWordInDictionary = convertToLittleEndian(totalWordInDictionary);
                Log.d(DEBUG_TAG, "Total word in dictionary is " + totalWordInDictionary);
                
                // Read list of categories
                dbFile.seek(4 * totalWordInDictionary + 4);
                // The category block follows the offset table directly, at 4 * count + 4; with
                // 50000 words that is byte 200004. The single byte there is the number of
                // categories, masked with 0xFF so counts above 127 do not turn negative.
                int NumberOfCategories =dbFile.readByte() & 0xFF;
                categoryList = new ArrayList<String>(NumberOfCategories);
                for (int i = 0; i < NumberOfCategories; i++){
                    // Each name occupies exactly 6 bytes; trim removes the padding, spaces or zero
                    // bytes, before the name is stored, so lookups by code match the short name.
                    byte[] Category = new byte[6];
                    dbFile.read(Category, 0, 6);
                    String CategoryString = new String(Category, "UTF-8");
                    Log.d(DEBUG_TAG, "Category: " + CategoryString);
                    categoryList.add(CategoryString.trim());
                }
                
                // Fill catagoryDefine
                catagoryDefine.put("DET", "determiner");
                // Keys must match the trimmed category names from the file exactly, including the
                // combined codes with a comma and a space for verbs that are both transitive and
                // intransitive.
                catagoryDefine.put("N", "noun");
                catagoryDefine.put("ADJ", "adjective");
                catagoryDefine.put("ABBR", "abbreviation");
                catagoryDefine.put("ADV", "adverb");
                catagoryDefine.put("PREP", "preposition");
                catagoryDefine.put("VT", "transitive verb");
                catagoryDefine.put("VI", "intransitive verb");
                catagoryDefine.put("VT, VI", "transitive and intransitive verb");
                catagoryDefine.put("VI, VT", "intransitive and transitive verb");
                catagoryDefine.put("INT", "interjection");
                catagoryDefine.put("CONJ", "conjunction");
                catagoryDefine.put("PRON", "pronoun");
                catagoryDefine.put("IDM", "idiom");
                catagoryDefine.put("AUX", "auxiliary");
                catagoryDefine.put("PRF", "prefix");
                catagoryDefine.put("V", "verb");
                catagoryDefine.put("PHRV", "phrasal verb");
                catagoryDefine.put("PHRV0", "phrasal verb");
                catagoryDefine.put("SL", "slang");
                catagoryDefine.put("SUF", "suffix");
                
        } catch (FileNotFoundException e) {
                e.printStackTrace();
                isErrorLoading = true;
        } catch (IOException e) {
                e.printStackTrace();
                isErrorLoading = true;
        }
    }

    /**
     * Ensures the database exists in the app files directory and removes other .bin files there.
     * Returns true when the file was already present or was copied completely, and false when
     * copying failed. Existence is the only check, so a file already present is never compared
     * with the asset.
     */
    private boolean copyFileToInternalStorage(Context ctx, final String filename) {
            // Make sure the dictionary file is in the app's data section
        Log.d(DEBUG_TAG, "Checking " + filename + " in internal storage");
        // Existence is checked under DB_NAME while the copy below writes under filename; the
        // constructor passes DB_NAME, so both refer to the same file.
        File binFile = new File(ctx.getFilesDir(), DB_NAME);

        // Delete other bin
        File deleteDir = new File(ctx.getFilesDir(), "");
        // Selects every .bin file except the current database, so database files under other names
        // are removed on each start and stop taking up storage.
        String[] ChildNames = deleteDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.endsWith(".bin") && !name.equals(filename))
                    return true;
                else
                    return false;
            }
        });
        // A failed delete is ignored; the same file simply matches the filter again on the next
        // start.
        for (String child : ChildNames) {
            Log.d(DEBUG_TAG, "Try to delete: " + child);   
            File deletingFile = new File(ctx.getFilesDir(), child);
            if (deletingFile.delete())
                Log.d(DEBUG_TAG, "other bin deleted: " + child);
        }
        
        // Only a missing file triggers a copy; a file that is already present is used as is.
        if (! binFile.exists()) {

                Log.d(DEBUG_TAG, "Copying " + filename + " from assets to " + binFile.toString());

                // Declared outside the try so the catch block can close whichever stream was
                // opened before the failure.
                InputStream is = null;
                FileOutputStream fos = null;
                try {
            //Load resources
            is = MainActivity.assetManager.open(filename);

            //Create a new file in the internal storage
            fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in chunks of up to 1024 bytes; read returns -1 at the end of the asset, and
            // the test is > 0, so either that or a zero-length read ends the loop.
            while ((len = is.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }

            // The output is closed before reporting success, so the file is complete and released
            // before the constructor opens it for reading.
            fos.close();
            is.close();

            Log.d(DEBUG_TAG, "Copy successed");
            return true;

                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                    Log.d(DEBUG_TAG, "Error " +e.getMessage());
                    // Closes the streams and removes the partial copy, so the next start copies
                    // the asset again.
                    try { if (fos != null) fos.close(); } catch (IOException closeError) { }
                    try { if (is != null) is.close(); } catch (IOException closeError) { }
                    binFile.delete();

                    return false;
                }
        } else {
                        Log.d(DEBUG_TAG, filename + " already in " + binFile.toString());
            return true;
                }
    }          

    // Return an array of words
    // start, end are zero-based
    // Return an array with one empty string if there is no dictionary loaded
    String[] readWords(int start, int end) {
        // With no database, one empty string is returned rather than an empty array, so callers
        // that read element 0 still get a value.
        if (dbFile == null)
            return new String[]{ "" };
        // Clamps the range to valid indices: start into 0..count-1 and end to at most count-1.
        // With 100 words, readWords(95, 120) returns the 5 words at indices 95 through 99.
        if (start < 0)
            start = 0;
        if (start >= totalWordInDictionary)
            start = totalWordInDictionary - 1;
        if (end >= totalWordInDictionary)
            end = totalWordInDictionary - 1;
        String[] result = new String[end - start + 1];
        
        // j fills the result from 0 while i walks the dictionary indices.
        int j = 0;
        for (int i = start; i <= end; i++) {
        try {
            // Slot i of the offset table sits after the four-byte word count, so word 3 uses the
            // slot at byte 16.
            dbFile.seek(i * 4 + 4);
            int wordOffset = dbFile.readInt();
            wordOffset = convertToLittleEndian(wordOffset);
            dbFile.seek(wordOffset);
        } catch (IOException e) {
            e.printStackTrace();
        }
            // The headword is the first string of a record, so reading one string at the record
            // offset yields it.
            result[j++] = readString(dbFile);
        }
        return result;
    }
    
    // Read a null-terminated UTF-8 string at the current position
    String readString(RandomAccessFile dataFile){
    // i starts at -1 so the pre-increment places the first byte at index 0.
    int i = -1;
    // A string together with its terminator must fit in these 1024 bytes.
    byte[] c = new byte[1024];
    byte b = 0;
    
    do {
        i++;
        try {
            b = dataFile.readByte();
        } catch (IOException e) {
            e.printStackTrace();
            // A read error or the file end ends the string.
            b = 0;
        }
        // The terminating zero is stored too, and the rest of the buffer stays zero.
        c[i] = b;
    } while (b != 0);
    try {
        // The whole buffer is decoded, and trim strips the trailing zero characters along with
        // leading and trailing spaces, because trim removes every character up to U+0020. The file
        // pointer is left just after the terminator, ready for the next string of the record.
        return  new String(c, "UTF-8").trim();
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        return "";
    }
    }
    
    // Get the word by word index (zero-based)
    // Return empty string if the dictionary has not been loaded
    // Return empty string if the index is out of range
    String readWord(int index){
        if (dbFile == null)
            return "";
        // Indices from the count upward give an empty string.
        if (index < totalWordInDictionary) {

            try {
                // Same slot arithmetic as readWords: the offset for a word sits at 4 * index + 4.
                dbFile.seek(index * 4 + 4);
                int wordOffset = dbFile.readInt();
                wordOffset = convertToLittleEndian(wordOffset);
                this.dbFile.seek(wordOffset);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The pointer is on the record start, so the string read is the headword.
            return readString(this.dbFile);
        } else

            return "";
    }
    
    // Return an array with one empty string if the dictionary has not been loaded
    String[] getWordCategories(int dbIndex) {
        // Collects the distinct category names of a word's meanings in first-seen order, reading
        // the record up to the start of the next one. With no database, one empty string is
        // returned.
        if (dbFile == null)
            return new String[]{ "" };

        ArrayList<String> c = new ArrayList<String>();
        try { 
        dbFile.seek(4 * dbIndex + 4);
        int offset = dbFile.readInt();
        offset = convertToLittleEndian(offset);
    
        // The next slot gives where the following record starts; the loop below relies on records
        // being stored in index order, so that offset ends this record.
        int nextOffset = dbFile.readInt();
        nextOffset = convertToLittleEndian(nextOffset);
        // The last word has no following offset slot, so the file end stands in.
        if (dbIndex == totalWordInDictionary-1)
            nextOffset = (int) dbFile.length() -1;

        // Skips the headword and the two IPA strings; what follows is a run of meaning groups.
        dbFile.seek(offset);
        readString(dbFile);
        readString(dbFile);
        readString(dbFile);
        // Each pass reads one meaning group: the meaning, the category byte, one further byte that
        // is skipped, the sync string and the sample string. The + 1 keeps the loop from starting
        // a group on the last byte before the next record.
        while (dbFile.getFilePointer() + 1 < nextOffset){
            readString(dbFile);
            byte categoryIndex = dbFile.readByte();
            dbFile.readByte();
            String category = categoryList.get(categoryIndex);
            readString(dbFile);
            readString(dbFile);
                
            // Duplicates are dropped, so a word with meanings in the order N, N, VT, N gives just
            // N and VT.
            if (!c.contains(category))
                c.add(category);
        }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After a read error, whatever was gathered before it is returned.
        return c.toArray(new String[c.size()]) ;
    }

    // Return the index of the word, or of the nearest entry if not found
    int getIndexForWord(String strWord) {
        // Returns 0 without a database, the same value as a match on the first entry.
        if (dbFile == null)
            return 0;
        
        // A null or blank query is replaced with "a", so it lands on the entry for "a" or on the
        // nearest entry.
        if (strWord == null || strWord.trim().length() == 0)
            strWord = "a";
        
        // The query is normalized the way searchForWordIndex treats stored words: lower case under
        // English rules and apostrophes removed, so "Don't" is searched as "dont".
        strWord = strWord.toLowerCase(Locale.ENGLISH);
        // Replace '
        strWord = strWord.replace("'", "");
        strWord = strWord.trim();
        // Searches the whole index range from 0 to count-1.
        return searchForWordIndex(dbFile, strWord, 0, totalWordInDictionary - 1);
    }

    /**
     * Returns the UK or the US IPA string of a word according to langMode, or "" when there is no
     * database or a read fails. It moves the shared file pointer; getIPAOfWords restores the
     * pointer afterwards.
     */
    private String getIPAOfWord(int wordIndex) {
        String ukIPAOfWord =  "";
        String usIPAOfWord = "";
        if (dbFile != null){
            try {
                    dbFile.seek(wordIndex *4 + 4);
                    long startOfRecord = dbFile.readInt();
                
                startOfRecord = convertToLittleEndian((int) startOfRecord);
                    
                // Out of range
                if (wordIndex > totalWordInDictionary)
                    return "";
                
                    this.dbFile.seek(startOfRecord);

                // The headword comes first in the record and is skipped; the two IPA strings
                // follow in UK, US order.
                readString(dbFile);
                ukIPAOfWord = readString(dbFile);
                usIPAOfWord = readString(dbFile);
                if (langMode == LanguageMode.uk)
                    return ukIPAOfWord;
                else
                    return usIPAOfWord;
            } catch (IOException e) {
                return "";
            }
        } else
            return "";
    }
    // Return "" if not found
    private String getIPAOfWords(String strWords ) {
        // Builds a pronunciation for a phrase from the IPA of each of its words, joined by single
        // spaces. If any word has no exact entry or no IPA, the whole result is "". For "ice
        // cream" with both words present, the result is the two IPA strings with one space between
        // them.
        if (dbFile != null) {
            try {
                // Saved and restored because the caller, getHtmlTextMeaningOfWord, is partway
                // through the phrase's record and continues reading from this position after the
                // call.
                long oldPointer = dbFile.getFilePointer();
                // Splitting on runs of whitespace means that double spaces do not produce empty
                // sub-words.
                String[] subWordArr = strWords.split("\\s+");
                String res = "";
                boolean allWordsFound = true;
                for (int i = 0; i < subWordArr.length; i++) {
                    String subWord = subWordArr[i];
                    int index = getIndexForWord(subWord);
                    
                    // getIndexForWord returns the nearest entry when there is no exact match, so
                    // the headword at that index is compared case-insensitively to confirm the
                    // word really exists.
                    if (readWord(index).toLowerCase().equals(subWord.toLowerCase())) {
                        String strIPAWord = getIPAOfWord(index);
                        if (strIPAWord.length() != 0) {
                            res = res + strIPAWord + " ";
                        } else
                            allWordsFound = false;
                    } else
                        allWordsFound = false;
                }
                // The trailing space after the last IPA string is trimmed only on success; any
                // miss discards the partial result.
                if (allWordsFound)
                    res = res.trim();
                else
                    res = "";
                dbFile.seek(oldPointer);
                return res;
                
            } catch (IOException e) {
                return "";
            }
        } else
            return "";
    }
    
// return word meaning data as text
// Return empty string if the dictionary has not been loaded
    String getPlainTextMeaningOfWord(int dbIndex) {
        // Formats all meanings of a word as plain text with CRLF line ends: the headword and a
        // blank line, then for each meaning a line "[category] meaning" followed by optional Sync
        // and Sample lines. Returns "" without a database or on a read error.
        if (dbFile == null)
            return "";
        try {
        dbFile.seek(4 *dbIndex + 4);
        long offset = dbFile.readInt();
        offset = convertToLittleEndian((int)offset);

        // The following slot marks the end of this record; for the last word, the file length
        // stands in below.
        long nextOffset = dbFile.readInt();
        nextOffset = convertToLittleEndian((int)nextOffset);
        
        // An index at or past the count returns a fixed message rather than "".
        if (dbIndex >= totalWordInDictionary)
            return "Data not found!";
        
        if (dbIndex == totalWordInDictionary-1)
            nextOffset = dbFile.length() -1;
        
        this.dbFile.seek(offset);
        String word = readString(dbFile);
        readString(dbFile);
        readString(dbFile);
    
        // result stays null until the first meaning group is read, so a record with no meaning
        // groups returns null rather than a string.
        String result = null;
    
        while(this.dbFile.getFilePointer() + 1 < nextOffset) {
            String meaning = readString(dbFile);
            byte categoryIndex = dbFile.readByte();
            dbFile.readByte();
            String category =categoryList.get(categoryIndex);
            String sync = readString(dbFile);
            String sample = readString(dbFile);
            if (result == null) {
                // The first group also carries the headword header; later groups append only their
                // own lines. For a word "cat" with one meaning "a pet" in category N and no sync
                // or sample, the result is "cat", two CRLFs, then "[N] a pet" and a CRLF.
                result = word + "\r\n\r\n" + "[" + category +"] " + meaning + "\r\n";
                if (sync.length() > 0)
                    result += "Sync: " + sync + "\r\n";
                if (sample.length() > 0)
                    result += "Sample: " + sample + "\r\n";

            } else {
                result += "[" + category +"] " + meaning + "\r\n";
                if (sync.length() > 0)
                    result += "Sync: " + sync + "\r\n";
                if (sample.length() > 0)
                    result += "Sample: " + sample + "\r\n";
            }
        }
        
        return result;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

// return word meaning data as html
// Return empty string if the there is an error
    String getHtmlTextMeaningOfWord(int dbIndex) {
        // Renders a full HTML page for a word: inline styles, the headword, an optional
        // pronunciation, an optional irregular verb table and the meanings grouped by category,
        // followed by empty placeholder divs. Returns "" without a database or on a read error.
        if (dbFile == null)
            return "";

        // The head and styles are shared by both paths below; the classes defined here (cat,
        // content, sync, sample, irvt, irv, irvh, irvtitle, wordt) are the ones the body uses.
        StringBuilder str = new StringBuilder();  
        
        str.append("<!doctype html>\n");
        str.append("<html>\n");
        str.append("<head>\n");
        str.append("   <meta charset='UTF-8'>\n");
        str.append("   <meta name='viewport' content='width=device-width'/>\n");
        str.append("   <style type='text/css'>\n");
        str.append("       body {\n");
        str.append("           font-family:helvetica;\n");
        str.append("           margin: 0 auto;\n");
        str.append("\t\t\t  padding: 20px;\n");
        str.append("       }\n");
        str.append("       .irvtitle {\n");
        str.append("           color: #000060;\n");
        str.append("       }\n");
        str.append("       table.irvt {\n");
        str.append("           color:#000;\n");
        str.append("           border:1px solid #000060;\n");
        str.append("           border-collapse:collapse;\n");
        str.append("           width:100%;\n");
        str.append("       }\n");
        str.append("       td.irv {\n");
        str.append("           font-size:1.0em;\n");
        str.append("           border:1px solid #000060;\n");
        str.append("           color:#000060;\n");
        str.append("           vertical-align:top;\n");
        str.append("       }\n");
        str.append("       td.irvh {\n");
        str.append("           font-size:0.7em;\n");
        str.append("           background:#000060;\n");
        str.append("           color:#fff;\n");
        str.append("           width:33%;\n");
        str.append("       }\n");
        str.append("       h1 {\n");
        str.append("           color:#600000;\n");
        str.append("           padding:0px;\n");
        str.append("           margin:0px;\n");
        str.append("       }\n");
        str.append("       .cat {\n");
        str.append("           font-size:1.3em;\n");
        str.append("           color:#500000;\n");
        str.append("       }\n");
        str.append("       .content {\n");
        str.append("           font-size:1.5em;\n");
        str.append("           color:#000;\n");
        str.append("           padding-left:30px;\n");
        str.append("           padding-bottom:5px;\n");
        str.append("           padding-top:5px;\n");
        str.append("       }\n");
        str.append("       .sync {\n");
        str.append("           font-size:0.8em;\n");
        str.append("           color:#777;\n");
        str.append("       }\n");
        str.append("       .sample {\n");
        str.append("           font-size:0.8em;\n");
        str.append("           color:#777;\n");
        str.append("       }\n");
        str.append("       .wordt {\n");
        str.append("           width:260px;\n");
        str.append("           border:0px;\n");
        str.append("       }\n");
        str.append("       #nimage {\n");
        str.append("           text-align:center;\n");
        str.append("       }\n");
        str.append("   </style>\n");
        str.append("   <title>TFD</title>\n");
        str.append("</head>\n");
        str.append("<body>");
        
        // An index at or past the count yields a page with the same placeholders and an empty
        // headword heading carrying the id wordtitle, instead of an error.
        if (dbIndex >= totalWordInDictionary){
            str.append("<table class='wordt'>\n");
            str.append("   <tr>\n");
            str.append("       <td><h1 id='wordtitle'></h1></td>\n");
            str.append("   </tr>\n");
            str.append("</table>\n");
            str.append("<div id='extratop'></div>\n");
            str.append("<br><br>");
            str.append("<div id='adMediumRect'></div>\n");
            str.append("<br>");
            str.append("<div id='extrabottom'></div>\n");
            str.append("<br><br>");
            str.append("<div id='sponsors'></div>\n");
            str.append("<br><br>");
            str.append("<div id='nimage'></div>\n");
            str.append("<br><br><br><br><br><br>\n");
            str.append("</body>\n");
            str.append("</html>\n");
            
            return str.toString();
        }
        try {
        dbFile.seek(4 *dbIndex + 4);
        long offset = dbFile.readInt();
        offset = convertToLittleEndian((int)offset);

        long nextOffset = dbFile.readInt();
        nextOffset = convertToLittleEndian((int)nextOffset);
        
        // The last word has no following slot, so the file end, less one, bounds its record.
        if (dbIndex == totalWordInDictionary-1)
            nextOffset = dbFile.length() -1;
        
        this.dbFile.seek(offset);
        String word = readString(dbFile);
        // Thai headwords never get an irregular verb table; this flag gates checkIRV below.
        boolean isTHWord = ThEnDictionary.isThaiWord(word);

        // Gathers the HTML of all meanings per category, so meanings of one category appear
        // together under one heading whatever their order in the file.
        Hashtable<String,String> meaningList = new Hashtable<String,String>();
        
        // Becomes 1 once any meaning of a non-Thai headword has a verb category.
        int checkIRV = 0;

        String uk = readString(dbFile);
        String us = readString(dbFile);
        // Starts with the US form and switches to UK when langMode is uk.
        String pron = us;
        if (langMode == LanguageMode.uk)
            pron = uk;
        // A multi-word headword with no IPA of its own gets one assembled from its words;
        // getIPAOfWords restores the file pointer, so the loop below still starts at the first
        // meaning group.
        if (pron.length() ==0 && word.split(" ").length > 1)
            pron = getIPAOfWords(word);
        
        // The pronunciation is shown only when MainActivity.premiumContentEnabled2 is set and some
        // IPA was found; otherwise the extratop div stays empty.
        if (MainActivity.premiumContentEnabled2 && pron.length() > 0)
            pron = "<span style=\"color: gray; font-size:1.5em;\">/" +  pron +"/</span>";
        else
            pron = "";
        
        str.append("<table class='wordt'>\n");
        str.append("   <tr>\n");
        str.append("       <td><h1>");
        str.append(word);
        str.append("</h1></td>\n");
        str.append("   </tr>\n");
        str.append("</table>\n");
        str.append("<div id='extratop'>" + pron + "</div>\n");
        // Whether a table is shown is only known after every meaning has been read, so the
        // position is marked now and filled in afterwards.
        str.append("{irv}\n"); // This will replace with irregular verb table
        
        while(this.dbFile.getFilePointer() + 1 < nextOffset) {
            String meaning = readString(dbFile);
            byte categoryIndex = dbFile.readByte();
            dbFile.readByte();
            String category = "";
            // An index beyond the list leaves the category empty instead of failing the page.
            if (categoryIndex < categoryList.size())
                category = categoryList.get(categoryIndex);
            String sync = readString(dbFile);
            String sample = readString(dbFile);
        
            // Only the first verb meaning matters; the test covers plain V and every code starting
            // with VT or VI, such as the combined transitive and intransitive codes.
            if (checkIRV == 0 && !isTHWord)
            if (category.equals("V") || category.startsWith("VT") || category.startsWith("VI"))
                checkIRV = 1;
            
            String ct = "<div class='content'>\n";
            ct += meaning + "\n";
            if (sync.length() > 0)
                ct += "<br><span class='sync'><strong>Sync:</strong> " + sync + "</span>\n";
            if (sample.length() > 0)
                ct += "<br><span class='sample'><strong>Sample:</strong> " + sample + "</span>\n";
            ct += "</div>\n";
            // A new category starts with an empty string, so the append below also works for its
            // first meaning.
            if (!meaningList.containsKey(category)) {
                meaningList.put(category, "");
            }
            String prev = meaningList.get(category);
            String newM = prev + ct;
            meaningList.put(category, newM);
        }
        // Headings follow the reversed key order of the Hashtable, which that class does not
        // define, so heading order is not tied to the order of meanings in the file.
        List<String> keyList = new ArrayList<String>(meaningList.keySet());
        for (int i = keyList.size() -1; i>=0; i--) {
            String key = keyList.get(i);
            str.append("<br>");
            // Known codes are shown with their label, for example N as noun; unknown codes show
            // the raw code.
            if (this.catagoryDefine.get(key) != null) {
                str.append("<span class='cat'>");
                str.append(this.catagoryDefine.get(key));
                str.append("</span>");
            } else {
                str.append("<span class='cat'>");
                str.append(key);
                str.append("</span>");
            }
            str.append(meaningList.get(key));
        }
        
        // Make irregular verb
        String irvs = null;
        // Stays true when no row matches or the matching row lacks a form, and the placeholder is
        // then removed.
        boolean notFoundIRV = true;
        if (checkIRV != 0) {
            // Scans every cell, not just the infinitives, and stops at the first cell equal to the
            // headword. For "was" the match is cell 31, and (31 / 5) * 5 = 30 gives the row of
            // "be", so the table shows be, "was / were" and "been".
            for (int i = 0; i < irregularVerb.length; i++) {
                if (irregularVerb[i] != null) {
                    if (irregularVerb[i].equals(word)) {
                        int ri=(i/5)*5;
                        String pres = null;
                        String past = null;
                        String pastpart = null;
                        // A row is shown only when infinitive, past and participle are all
                        // present; alternatives are joined with " / ".
                        if (irregularVerb[ri] != null)
                            pres = irregularVerb[ri];
                        if (irregularVerb[ri+1] != null) {
                            past = irregularVerb[ri+1];
                            if (irregularVerb[ri + 2] != null)
                                past += " / " + irregularVerb[ri + 2];
                        }
                        if (irregularVerb[ri+3] != null) {
                            pastpart = irregularVerb[ri+3];
                            if (irregularVerb[ri+4] != null)
                                pastpart += " / " + irregularVerb[ri+4];
                        }
                        if (pres != null && past != null && pastpart != null) {
                            notFoundIRV = false;
                            irvs = "<br>";
                            irvs += "<strong class='irvtitle'>Irregular Verb</strong>\n";
                            irvs += "<table class='irvt'>\n";
                            irvs += "     <tr>\n";
                            irvs += "         <td class='irvh'>Infinitive(V1)</td>\n";
                            irvs += "         <td class='irvh'>Simple Past(V2)</td>\n";
                            irvs += "         <td class='irvh'>Past Participle(V3)</td>\n";
                            irvs += "</tr>\n";
                            irvs += "     <tr>\n";
                            irvs += "         <td class='irv'>" + pres + "</td>\n";
                            irvs += "         <td class='irv'>" + past + "</td>\n";
                            irvs += "         <td class='irv'>" + pastpart + "</td>\n";
                            irvs += "     </tr>\n";
                            irvs += "</table>\n";
                        }
                        // The scan ends after the first match, even when that row could not be
                        // shown.
                        break;
                    }
                }
            }
        }
        // Every page had the placeholder inserted, so it is always replaced, either with the table
        // or with nothing.
        if (notFoundIRV)
            str = new StringBuilder(str.toString().replace("{irv}", ""));
        else
            str = new StringBuilder(str.toString().replace("{irv}", irvs));
        // The same trailing placeholders as the out-of-range page, so the page layout does not
        // depend on the lookup result.
        str.append("<br><br>");
        str.append("<div id='adMediumRect'></div>\n");
        str.append("<br>");
        str.append("<div id='extrabottom'></div>\n");
        str.append("<br><br>");
        str.append("<div id='sponsors'></div>\n");
        str.append("<br><br>");
        str.append("<div id='nimage'></div>\n");
        str.append("<br><br><br><br><br><br>\n");
        str.append("</body>\n");
        str.append("</html>\n");
        
        return str.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // Any read error discards the partly built page.
            return "";
    }
}

    // Return 0 if the dictionary has not been loaded
    public int getTotalWordInDictionary() {
        // Read once in the constructor; stays 0 when the header could not be read.
        return totalWordInDictionary;
    }
    
    // Return 0 if the dictionary has not been loaded
    private int searchForWordIndex(RandomAccessFile dBFile, String word, int searchStart, int searchEnd){
        // Recursive binary search over word indices searchStart..searchEnd that returns the
        // matching index, or on a miss an index next to where the word would sit. Stored words
        // have their apostrophes removed and, unless both words are Thai, are lowercased before
        // comparing; Thai pairs are compared through Thai2Sortable.
        if (dbFile == null)
            return 0;
        // The shift gives the floor of the average of the bounds; with bounds 0 and 9, the first
        // probe is word 4.
        int midPoint = (searchEnd + searchStart) >> 1;
        // A range of a single index ends the search at that index.
        if (midPoint == searchStart && midPoint == searchEnd)
            return midPoint;

        // Slot of the probed word in the offset table.
        long addr = midPoint * 4 + 4;
        try {
            dBFile.seek(addr);
            addr = dBFile.readInt();
            addr = convertToLittleEndian((int)addr);
            dBFile.seek(addr);
            String w = readString(dbFile);
            w = w.replace("'", "");
            int result;
            // Mixed pairs, and pairs where neither word is Thai, use plain String order; the
            // sortable key is used only when both sides are Thai.
            if (isThaiWord(w) && isThaiWord(word)) {
                result = compareThaiWord(w, word);
            } else
                result = (w.toLowerCase(Locale.ENGLISH).compareTo(word));
            Log.d("dict", "compare "+ w +" with "+ word +" result is "+ result);
            // When the probed word sorts before the query and only two indices remain, the upper
            // one is returned; otherwise the search continues on midPoint..searchEnd, midPoint
            // included. With bounds 0 and 1 and word 0 too small, the result is 1 without probing
            // word 1.
            if (result < 0){
                if ((searchEnd - searchStart) == 1)
                    return searchEnd;
                else
                    return searchForWordIndex (dbFile, word, midPoint, searchEnd);
            } else if (result > 0)
                    return searchForWordIndex (dbFile, word, searchStart, midPoint);
            else
                    return midPoint;
        } catch (IOException e) {
            // A read error answers 0, the first entry.
            e.printStackTrace();
            return 0;
        }
    }
    
    /**
     * True only when the first character lies in U+0E00..U+0EFF; null and empty strings are false.
     * Only the first character is tested, so a mixed string is judged by how it starts.
     */
    public static boolean isThaiWord(String str) {
        boolean result = false;

        if (str != null) {
            char[] letters =str.toCharArray();
            if (letters.length > 0){
                // The mask and shift leave the high byte of the UTF-16 unit, which is 0x0E for
                // every character in that range.
                int a1 = (letters[0] & 0xFF00) >> 8;
                if (a1 == 0x0E)
                    result = true;
                else
                    result = false;
            }
        }
        return result;
    }
    /**
     * Compares Thai words by their sortable keys, so the search orders Thai words by the
     * rearranged form rather than by raw characters.
     */
    private int compareThaiWord(String a,String b) {
        return Thai2Sortable(a).compareTo(Thai2Sortable(b));
    }
    /**
     * Builds a comparison key for a Thai word. Each leading vowel in U+0E40..U+0E44 is swapped
     * with the next character. Each character in U+0E46..U+0E4C is removed and appended to a
     * suffix that starts with "00", preceded by a two-digit count of the characters from it to the
     * end of the word. A four-character word with a leading vowel first and a tone mark third
     * becomes consonant, vowel, fourth character, then "00", "02" and the mark.
     */
    private String Thai2Sortable(String str) {
        char[] ca = str.toCharArray();
        int i;
        String sr = "00";
        for (i = 0; i < ca.length; i++) {
            if(isLdVowel(ca[i]) && i+1 < ca.length) {
                char c = ca[i+1];
                ca[i+1] = ca[i];
                ca[i] = c;
                // The extra increment skips the swapped vowel, so it is not tested again.
                i++;
            } else if(isToneMark(ca[i])) {
                sr = sr + String.format("%02d", ca.length - i) + ca[i];
                // Marked with '\0' and dropped when the string is rebuilt below.
                ca[i] = '\0';
            }
        }
        str = "";
        for (i = 0; i < ca.length; i++) {
            if (ca[i] != '\0') {
                str += ca[i];
            }
        }
        return str + sr;
    }
    
    /**
     * Reverses the byte order of a 32-bit value, so 0x01020304 becomes 0x04030201. The top byte is
     * shifted down with sign extension, so the mask on the next line keeps only its eight bits.
     */
    private int convertToLittleEndian(int original) {
        int result = (original & 0xFF000000) >> 24;
        result &= 0x000000FF;
        result |= ((original & 0x00FF0000)>> 8);
        result |= ((original & 0x000000FF) << 24);
        result |= ((original & 0x0000FF00) << 8);
        return (result);
    }
    
    /**
     * Swaps the two low bytes and drops the rest, so 0x1234 becomes 0x3412.
     */
    private int convertToLittleEndianShort(int original) {
        int result = (original & 0x0000FF00) >> 8;
        result &= 0x000000FFFF;
        result |= ((original & 0x000000FF) << 8 );
        return (result);
    }
    
    /**
     * Thai leading vowels, U+0E40 through U+0E44, which are written before their consonant.
     */
    private boolean isLdVowel(char ch) {  
        return ch >= 'เ' && ch <= 'ไ';  
    }  
    /**
     * Range U+0E46 through U+0E4C, which Thai2Sortable moves out of the word into the key suffix.
     */
    private boolean isToneMark(char ch) {  
        return ch >= '\u0e46' && ch <= '์';  
    }
  
    
    /**
     * Selects which of the two IPA strings in a record is shown.
     */
    protected enum LanguageMode {uk, us}
}
