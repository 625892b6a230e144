/*
 * Picks two random id/title pairs from a comma-separated list of "id--title" entries, and also
 * supplies a plain list of titles. Both lists come from stored text when it is not empty, and
 * otherwise from a hard-coded array built on every call. pickRandomTitles parses the entries into
 * parallel id and title arrays and draws one index uniformly. It then asks pickDifferentIndex for
 * a second index, which retries a bounded number of times to avoid a repeat. All methods are
 * static and keep no state between calls, and each call builds its own Random.
 */
package app.ads;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Random;

public class SeriesPicker {

    /**
     * Returns the raw entries for pickRandomTitles. Stored text is split on commas only, so a
     * title containing a comma is cut into two entries: "7--Boss, Me" yields "7--Boss" and " Me",
     * and the second is later dropped for lacking "--". Because String.split drops trailing empty
     * strings, a trailing comma adds no entry.
     */
    private static String[] loadEntries(Context context) {
        // The text is fetched on every call, and nothing here caches it.
        String prefEntries = new AppPrefs().getRecommendedText(context);

        // TextUtils.isEmpty treats both null and "" as empty, so either one falls back to the
        // built-in list. A string of only commas does not fall back: "," splits to an empty array,
        // which leaves pickRandomTitles with no usable entry.
        if (!TextUtils.isEmpty(prefEntries)) {
            // The stored text is split as it is, so spaces after commas stay in the entries:
            // "1--A, 2--B" yields " 2--B", whose id is " 2".
            return prefEntries.split(",");
        }

        // Used only when the stored text is empty. Its entries are in "id--title" form and are
        // never merged with stored ones.
        return builtinNumberedEntries();
    }


    /**
     * Returns titles with no ids. When the stored text is null or empty it returns the built-in
     * titles instead, and it never goes through loadEntries.
     */
    public static String[] loadSavedTitles(Context context) {
        String prefEntries = new AppPrefs().getSavedTitles(context);

        if (!TextUtils.isEmpty(prefEntries)) {
            // Uses the same comma split as loadEntries, but the entries are titles only, so there
            // is no "--" parsing and nothing is filtered. An element may be empty: "A,,B" gives
            // "A", "", "B".
            return prefEntries.split(",");
        }

        // The fallback is a new array on each call, so a caller may change it without affecting
        // later calls.
        return builtinTitles();
    }

    /**
     * Returns a four-element list in the order first id, first title, second id, second title. For
     * example, stored text "4--A,9--B" gives ["4","A","9","B"] or ["9","B","4","A"]. It never
     * gives the same pair twice, because with two usable entries pickDifferentIndex's fallback
     * also differs. Entries without exactly one "--" are skipped, and when none is left the call
     * throws instead of returning.
     */
    public static ArrayList<String> pickRandomTitles(Context context) {
        String[] entries = loadEntries(context);

        // Sized for the case where every entry parses. Slots at counter and beyond stay null and
        // must not be read.
        String[] entryTitles = new String[entries.length];
        String[] ids = new String[entries.length];

        // counter is both the number of parsed entries and the next free slot, so the two arrays
        // stay packed and aligned: ids[k] belongs to entryTitles[k].
        int counter = 0;
        for (int i = 0; i < entries.length; i++) {
            // "12--A Company Man" gives ["12", "A Company Man"]. "5--A--B" gives three parts and
            // "5--" gives one, because trailing empty strings are dropped, so both are skipped.
            // "--A" gives ["", "A"] and is kept with an empty id. Neither part is trimmed.
            String parts[] = entries[i].split("--");
            if (parts.length != 2) {
                // Skipping advances i but not counter, so the next good entry fills the slot a bad
                // entry would have used.
                continue;
            }

            // Part 1 is the title and part 0 the id.
            entryTitles[counter] = parts[1];
            ids[counter] = parts[0];
            counter++;
        }

        // This Random serves only the first draw; pickDifferentIndex makes its own for each
        // attempt.
        Random random = new Random();
        // Only the first counter slots are filled, so both indices fall in 0 to counter-1. With no
        // well-formed entry the bound is zero, and nextInt throws IllegalArgumentException.
        int firstIndex = random.nextInt(counter);

        // Ids and titles are added in pairs, so a caller reads ids at positions 0 and 2 and the
        // matching titles at 1 and 3.
        ArrayList<String> titles = new ArrayList<String>();
        titles.add(ids[firstIndex]);
        titles.add(entryTitles[firstIndex]);

        // Get a different index
        int secondIndex = pickDifferentIndex(counter, firstIndex, 0);

        // secondIndex is also below counter, so these reads stay within the filled slots.
        titles.add(ids[secondIndex]);
        titles.add(entryTitles[secondIndex]);

        // The list is new and mutable on each call, so callers can change it without affecting
        // later calls.
        return titles;
    }

    /**
     * Draws a second index in the same 0 to length-1 range as the first and retries on a match.
     * count starts at 0 and retries run while it is below 3, so there are at most four draws and
     * four nested calls. If every draw equals firstIndex, the result is 1 when firstIndex is 0 and
     * 0 otherwise, which differs from it unless length is 1: a single entry is picked twice.
     */
    private static int pickDifferentIndex(int length, int firstIndex, int count) {
        // With length 1 every draw is 0, so each draw matches and the method runs through all
        // retries before reaching the fallback.
        Random random = new Random();
        int newIndex = random.nextInt(length);

        // With n usable entries each draw matches firstIndex with chance 1/n. For n = 2, all four
        // draws match with chance 1/16, and only then is the fallback reached.
        if (newIndex != firstIndex) {
            return newIndex;

        } else if (count < 3) {

            return pickDifferentIndex(length, firstIndex, count + 1);

        } else {

            // Trace with length 3: firstIndex 0 gives 1 and firstIndex 2 gives 0. Checking length
            // > 1 keeps the returned 1 inside the range.
            if (firstIndex == 0 && length > 1) {
                return 1;
            } else {
                return 0;
            }
        }
    }


    // Literal entries
    private static String[] builtinTitles() {

        // Plain titles without ids, returned by loadSavedTitles when nothing is stored. The blank
        // lines between groups add no elements. This array holds no ids, so it cannot stand in for
        // the numbered list.
        return new String[]{
                "1 Litre no Namida",
                "100 Days My Prince",
                "109 Unusual Things Have Happened",
                "14 Sai no Haha",
                "20th Century Boy and Girl",
                "3 Days",
                "35 sai no Kokosei",
                "3D Kanojo: Real Girl Live Action",
                "49 Days",
                "9 End 2 Outs",
                "A Better Tomorrow",
                "A Company Man",
                "A Gentleman's Dignity",
                "A Moment to Remember",
                "A Thousand Days Promise",
                "A Werewolf Boy",
                "A Witchs Love",
                "About Time",
                "Absolute Boyfriend",
                "Accidentally in Love",
                "Alice in Wonder City",
                "Amor bajo la luz de la luna Latino",
                "Andante",
                "Angel Eyes",
                "Angry Mom Latino",
                "Anohana",
                "Another",
                "Ansatsu Kyoshitsu",
                "Ao Haru Ride",
                "Aozora Yell",
                "Arang and the Magistrate",
                "Arifureta Kiseki",
                "Atashinchi no Danshi",
                "Athena",
                "Attention",
                " Love!",
                "Autumn Tale",
                "Bad Thief",
                " Good Thief",
                "Beautiful Gong Shim",
                "Beautiful Man",
                "Because It's My First Love Temporada 1",
                "Because It's My First Love Temporada 1 Latino",
                "Because It's My First Love Temporada 2",
                "Because It's My First Love Temporada 2 Latino",
                "Because This is My First Life",
                "Beck",
                "Believer (2018)",
                "Big",
                "Birth of a Beauty",
                "Black",
                "Blade Man",
                "Bleach",
                "Blood",
                "Boarding House No. 24",
                "Boku wa Ashita",
                " Kinou no Kimi to Date Suru",
                "Boku wa Imouto ni Koi wo Suru",
                "Boku wa Tomodachi ga Sukunai",
                "Bokura ga Ita Live Action",
                "Bokura no Gohan wa Ashita de Matteru",
                "Boss & Me",
                "Boys Over Flowers",
                "Boys Over Flowers (Los Chicos son Mejores que las Flores) Latino",
                "Breakers",
                "Bridal Mask",
                "Bride of the Century",
                "Bride of the Water God",
                "Bromance",
                "Can We Get Married?",
                "Can You Hear My Heart",
                "Cheer Up!",
                "Cheese in the Trap",
                "Cheongdamdong Alice",
                "Chicago Typewriter",
                "Chief Kim",
                "Chuno",
                "Cinderella and Four Knights",
                "Cinderella Man",
                "Cinderella's Sister",
                "Circle: Two Worlds Connected",
                "City Hunter",
                "Coffee Prince",
                "Come Back Mister",
                "Corpse Party",
                "Corpse Party 2",
                "Creating Destiny",
                "Criminal Minds",
                "Cunning Single Lady",
                "Cutie Honey",
                "Cutie Honey: Tears",
                "Daebak (Jackpot)",
                "Darling wa Gaikokujin",
                "Defendant",
                "Delightful Girl Choon Hyang",
                "Descendants of the Sun",
                "Descendientes del Sol (Descendants of the Sun) Latino",
                "Doctor Stranger",
                "Dororo (Live Action)",
                "Dream High",
                "Dream High 2",
                "Duel",
                "Emergency Couple",
                "Erased",
                "Exit",
                "Fall In Love With Me",
                "Falling for Challenges",
                "Falsify",
                "FantastiC",
                "Fatal Frame: The Movie",
                "Fated To Love You (MBC)",
                "Father",
                " I'll Take Care of You",
                "Fight For My Way",
                "Flower Boy Next Door",
                "Flower Boy Next Door Latino",
                "Flower Boy Ramyun Shop",
                "Full House",
                "Fullmetal Alchemist Live Action",
                "Gakko Gurashi!",
                "Gatchaman",
                "Ghost",
                "Girls' Generation 1979",
                "Giwaku",
                "Go Back Couple",
                "Goblin Especiales",
                "Goblin: The Lonely and Great God",
                "Goblin: The Lonely and Great God Latino",
                "Good Doctor",
                "Haruchika",
                "Healer (El sanador)",
                "Heart to Heart",
                "Heartstrings",
                "Hello Monster",
                "Hentai Kamen",
                "Hentai Kamen 2",

                "Higurashi no Naku Koro ni",
                "Higurashi no Naku Koro ni: Chikai",
                "Hirunaka no Ryuusei",
                "Hotel del Luna",
                "Hwarang: The Poet Warrior Youth",
                "Hyouka Live Action",

                "I Am a Hero Live Action",
                "I'm Not a Robot (No Soy un Robot)",
                "I'm Not a Robot (No Soy un Robot) Latino",
                "Ice Binggoo",
                "Ichi the killer",
                "Ima",
                " ai ni Yukimasu",
                "Individualist Ms. Ji Young",
                "Inspiring Generation",
                "Inuyashiki",
                "Isshuukan Friends",
                "It’s OK",
                " It’s Love",
                "Item",

                "Jang Bo Ri is Here!",
                "Jealousy Incarnate",
                "JoJo's Bizarre Adventure: Diamond Is Unbreakable Live Action",
                "Jossy's (Joshi zu)",
                "Just You (2013)",

                "Kakegurui Temporada 1",
                "Kakegurui Temporada 2",
                "Kamen Rider Amazons (2016)",
                "Kill Me",
                " Heal Me",
                "Kimi no Suizo wo Tabetai",
                "Kimi to 100 Kaime no Koi",
                "Kimi Wa Petto",
                "Kingdom",
                "KO One Re-act 3",
                "Koi wa Ameagari no You ni",
                "Koizora",
                "Kokoro ga Sakebitagatterunda",
                "Kurosaki kun no Iinari ni Nante Naranai",
                "Kuzu no Honkai",
                "Kyou no Kira-kun",

                "Last Cinderella",
                "LDK",
                "LDK (2019)",
                "Let's Fight Ghost",
                "Lie To Me",
                "Longing Heart",
                "Lookout",
                "Love Alarm",
                "Love Alarm Latino",
                "Love Now",
                "Love O2O",
                "Love Rain",
                "Love Rides the Rain",
                "Love Weaves Through A Millennium",
                "Lovely Complex",
                "Lovely Love Lie",
                "Lovers in Paris",
                "Lucky Romance",
                "Lupin the 3rd",

                "Master's Sun",
                "Melting Me Softly",
                "Memories of Murder",
                "Memories of the Alhambra",
                "Mendol: Ikemen Idol",
                "Mob Psycho 100",
                "Modern Farmer",

                "Odisea Coreana Latino",
                "Office Girls Latino",
                "Oh mi ge bi (2016)",
                "Oh My Ghost",
                "Oh My Venus",
                "Ookami Shoujo To Kuro Ouji",
                "Orange",
                "Ore Monogatari",

                "P to JK",
                "Parásitos",
                "Parasyte",
                "Peach Girl",
                "Personal Taste",
                "Pinocchio",
                "Playful Kiss",
                "Prison School",

                "Radio Romance",
                "Ranma 1/2",
                "ReLIFE",
                "Rurouni Kenshin",
                "Rurouni Kenshin: Kyoto Inferno",
                "Rurouni Kenshin: The Legend Ends",

                "Saiki Kusuo no Psi-nan",
                "Sangatsu no Lion",
                "Secret Garden",
                "Secret Garden Latino",
                "Secret Love",
                "Seven First Kisses",
                "Shigatsu wa Kimi no Uso",
                "Shojo Tsubaki",
                "Shokubutsu Zukan",
                "Shopping King Louie",
                "SIXTEEN",
                "Stairway to Heaven",
                "Stars Falling From the Sky",
                "Strobe Edge",
                "Strong Woman Do Bong-soon (Strong Girl Bong-soon)",
                "Sukitte Ii nayo",

                "Terra Formars",
                "The Heirs",
                "The K2",
                "The Legend of the Blue Sea",
                "The Light in Your Eyes",
                "The Prime Minister and I",
                "Tokyo Ghoul Live Action",
                "Tonari no Seki-kun to Rumi-chan no Jisho",
                "Train to Busan",
                "Train to Busan Latino",
                "Two Cops (MBC)",

                "Uncontrollably Fond",

                "Vagabond",
                "Vagabond Latino",
                "Voice",

                "W: Dos Mundos",
                "W: Dos Mundos Latino",
                "Weightlifting Fairy Kim Bok Joo",
                "What's Wrong with Secretary Kim?",
                "While You Were Sleeping",
                "Wok of Love",

                "YG Future Strategy Office"
        };
    }

    // Numbered entries
    private static String[] builtinNumberedEntries() {

        // Fallback for loadEntries. Each element is written as an id, "--", then a title, in the
        // form the two-part check in pickRandomTitles accepts. The elements are not ordered by id,
        // which does not matter because indices are drawn uniformly: every element has the same
        // chance of being picked first.
        return new String[]{
                "256--YG Future Strategy Office",
                "213--Radio Romance",
                "255--Wok of Love",
                "1--1 Litre no Namida",
                "2--100 Days My Prince",
                "3--109 Unusual Things Have Happened",
                "4--14 Sai no Haha",
                "5--20th Century Boy and Girl",
                "6--3 Days",
                "7--35 sai no Kokosei",
                "8--3D Kanojo: Real Girl Live Action",
                "9--49 Days",
                "10--9 End 2 Outs",
                "11--A Better Tomorrow",
                "12--A Company Man",
                "13--A Gentleman's Dignity",
                "14--A Moment to Remember",
                "15--A Thousand Days Promise",
                "16--A Werewolf Boy",
                "17--A Witchs Love",
                "18--About Time",
                "19--Absolute Boyfriend",
                "20--Accidentally in Love",
                "21--Alice in Wonder City",
                "22--Amor bajo la luz de la luna Latino",
                "23--Andante",
                "24--Angel Eyes",
                "25--Angry Mom Latino",
                "26--Anohana",
                "27--Another",
                "28--Ansatsu Kyoshitsu",
                "29--Ao Haru Ride",
                "30--Aozora Yell",
                "31--Arang and the Magistrate",
                "32--Arifureta Kiseki",
                "33--Atashinchi no Danshi",
                "34--Athena",
                "35--Attention Love!",
                "36--Autumn Tale",
                "37--Bad Thief Good Thief",
                "38--Beautiful Gong Shim",
                "39--Beautiful Man",
                "40--Because It's My First Love Temporada 1",
                "41--Because It's My First Love Temporada 1 Latino",
                "42--Because It's My First Love Temporada 2",
                "43--Because It's My First Love Temporada 2 Latino",
                "44--Because This is My First Life",
                "45--Beck",
                "46--Believer (2018)",
                "47--Big",
                "48--Birth of a Beauty",
                "49--Black",
                "50--Blade Man",
                "51--Bleach",
                "52--Blood",
                "53--Boarding House No. 24",
                "54--Boku wa Ashita Kinou no Kimi to Date Suru",
                "55--Boku wa Imouto ni Koi wo Suru",
                "56--Boku wa Tomodachi ga Sukunai",
                "57--Bokura ga Ita Live Action",
                "58--Bokura no Gohan wa Ashita de Matteru",
                "59--Boss & Me",
                "60--Boys Over Flowers",
                "61--Boys Over Flowers (Los Chicos son Mejores que las Flores) Latino",
                "62--Breakers",
                "63--Bridal Mask",
                "64--Bride of the Century",
                "65--Bride of the Water God",
                "66--Bromance",
                "67--Can We Get Married?",
                "68--Can You Hear My Heart",
                "69--Cheer Up!",
                "70--Cheese in the Trap",
                "71--Cheongdamdong Alice",
                "72--Chicago Typewriter",
                "73--Chief Kim",
                "74--Chuno",
                "75--Cinderella and Four Knights",
                "76--Cinderella Man",
                "78--Circle: Two Worlds Connected",
                "79--City Hunter",
                "80--Coffee Prince",
                "81--Come Back Mister",
                "82--Corpse Party",
                "83--Corpse Party 2",
                "84--Creating Destiny",
                "85--Criminal Minds",
                "86--Cunning Single Lady",
                "87--Cutie Honey",
                "88--Cutie Honey: Tears",
                "89--Daebak (Jackpot)",
                "90--Darling wa Gaikokujin",
                "91--Defendant",
                "92--Delightful Girl Choon Hyang",
                "93--Descendants of the Sun",
                "95--Doctor Stranger",
                "96--Dororo (Live Action)",
                "97--Dream High",
                "98--Dream High 2",
                "99--Duel",
                "77--Cinderella's Sister",
                "94--Descendientes del Sol (Descendants of the Sun) Latino",
                "100--Emergency Couple",
                "102--Exit",
                "103--Fall In Love With Me",
                "110--Fight For My Way",
                "118--Ghost",
                "129--Heartstrings",
                "130--Hello Monster",
                "131--Hentai Kamen",
                "132--Hentai Kamen 2",
                "133--Higurashi no Naku Koro ni",
                "134--Higurashi no Naku Koro ni: Chikai",
                "139--I Am a Hero Live Action",
                "145--Individualist Ms. Ji Young",
                "147--Inuyashiki",
                "151--Jang Bo Ri is Here!",
                "154--Jossy's (Joshi zu)",
                "155--Just You (2013)",
                "157--Kakegurui Temporada 2",
                "158--Kamen Rider Amazons (2016)",
                "162--Kimi Wa Petto",
                "163--Kingdom",
                "165--Koi wa Ameagari no You ni",
                "171--Last Cinderella",
                "172--LDK",
                "175--Lie To Me",
                "177--Lookout",
                "187--Lovers in Paris",
                "188--Lucky Romance",
                "192--Memories of Murder",
                "202--Ookami Shoujo To Kuro Ouji",
                "208--Peach Girl",
                "215--ReLIFE",
                "226--Shojo Tsubaki",
                "227--Shokubutsu Zukan",
                "229--SIXTEEN",
                "235--Terra Formars",
                "243--Train to Busan",
                "244--Train to Busan Latino",
                "253--What's Wrong with Secretary Kim?",

                "105--Falsify",
                "106--FantastiC",
                "107--Fatal Frame: The Movie",
                "108--Fated To Love You (MBC)",
                "114--Full House",
                "117--Gatchaman",
                "119--Girls' Generation 1979",
                "125--Good Doctor",
                "136--Hotel del Luna",
                "143--Ichi the killer",
                "150--It’s OK It’s Love",
                "152--Jealousy Incarnate",
                "153--JoJo's Bizarre Adventure: Diamond Is Unbreakable Live Action",
                "160--Kimi no Suizo wo Tabetai",
                "164--KO One Re-act 3",
                "167--Kokoro ga Sakebitagatterunda",
                "174--Let's Fight Ghost",
                "178--Love Alarm",
                "179--Love Alarm Latino",
                "181--Love O2O",
                "185--Lovely Complex",
                "189--Lupin the 3rd",
                "190--Master's Sun",
                "191--Melting Me Softly",
                "198--Office Girls Latino",
                "200--Oh My Ghost",
                "211--Playful Kiss",
                "216--Rurouni Kenshin",
                "217--Rurouni Kenshin: Kyoto Inferno",
                "218--Rurouni Kenshin: The Legend Ends",
                "223--Secret Love",
                "225--Shigatsu wa Kimi no Uso",
                "228--Shopping King Louie",
                "234--Sukitte Ii nayo",
                "237--The K2",
                "241--Tokyo Ghoul Live Action",
                "242--Tonari no Seki-kun to Rumi-chan no Jisho",
                "246--Uncontrollably Fond",
                "247--Vagabond",
                "248--Vagabond Latino",
                "250--W: Dos Mundos",
                "251--W: Dos Mundos Latino",
                "254--While You Were Sleeping",

                "104--Falling for Challenges",
                "109--Father I'll Take Care of You",

                "113--Flower Boy Ramyun Shop",
                "115--Fullmetal Alchemist Live Action",
                "121--Go Back Couple",
                "122--Goblin Especiales",
                "123--Goblin: The Lonely and Great God",
                "124--Goblin: The Lonely and Great God Latino",
                "127--Healer (El sanador)",
                "137--Hwarang: The Poet Warrior Youth",
                "138--Hyouka Live Action",
                "140--I'm Not a Robot (No Soy un Robot)",
                "141--I'm Not a Robot (No Soy un Robot) Latino",
                "144--Ima ai ni Yukimasu",
                "166--Koizora",
                "180--Love Now",
                "193--Memories of the Alhambra",
                "194--Mendol: Ikemen Idol",
                "196--Modern Farmer",
                "197--Odisea Coreana Latino",
                "199--Oh mi ge bi (2016)",
                "201--Oh My Venus",
                "203--Orange",
                "204--Ore Monogatari",
                "206--Parásitos",
                "207--Parasyte",
                "210--Pinocchio",
                "212--Prison School",
                "214--Ranma 1/2",
                "219--Saiki Kusuo no Psi-nan",
                "221--Secret Garden",
                "222--Secret Garden Latino",
                "224--Seven First Kisses",
                "230--Stairway to Heaven",
                "236--The Heirs",
                "238--The Legend of the Blue Sea",
                "240--The Prime Minister and I",
                "245--Two Cops (MBC)",
                "252--Weightlifting Fairy Kim Bok Joo",


                "101--Erased",
                "111--Flower Boy Next Door",
                "112--Flower Boy Next Door Latino",
                "116--Gakko Gurashi!",
                "120--Giwaku",
                "126--Haruchika",
                "128--Heart to Heart",
                "135--Hirunaka no Ryuusei",
                "142--Ice Binggoo",
                "146--Inspiring Generation",
                "148--Isshuukan Friends",
                "149--Item",
                "156--Kakegurui Temporada 1",
                "159--Kill Me Heal Me",
                "161--Kimi to 100 Kaime no Koi",
                "168--Kurosaki kun no Iinari ni Nante Naranai",
                "169--Kuzu no Honkai",
                "170--Kyou no Kira-kun",
                "173--LDK (2019)",
                "176--Longing Heart",
                "182--Love Rain",
                "183--Love Rides the Rain",
                "184--Love Weaves Through A Millennium",
                "186--Lovely Love Lie",
                "195--Mob Psycho 100",
                "205--P to JK",
                "209--Personal Taste",
                "220--Sangatsu no Lion",
                "231--Stars Falling From the Sky",
                "232--Strobe Edge",
                "233--Strong Woman Do Bong-soon (Strong Girl Bong-soon)",
                "239--The Light in Your Eyes",
                "249--Voice"
        };
    }

}
