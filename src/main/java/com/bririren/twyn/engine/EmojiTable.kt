/*
 * Maps lowercase keywords to emoji strings, answering exact-word lookups and prefix searches, and
 * also holds a fixed list of emoji for a picker. The map is built once when the object is first
 * used, and the pair list used for searching is derived from it right after, so both keep the same
 * insertion order. Neither is changed afterwards. Both lookups lowercase their input before
 * matching, which is why every key is written in lowercase.
 */
package com.bririren.twyn.engine

/**
 * Word → emoji map. [forWord] looks up an exact word and [search] returns every
 * (word, emoji) pair whose word starts with a given prefix.
 */
object EmojiTable {

    // All word→emoji mappings. Multiple words can map to the same emoji.
    private val byWord: Map<String, String> = buildMap {
        // Faces & feelings
        put("smile", "😊"); put("happy", "😀"); put("laugh", "😂")
        // Several keys can share one emoji, as "laugh", "lol", "haha" and "joy" do here. forWord
        // returns the same value for each of them, and search lists each one as a separate pair.
        put("lol", "😂"); put("haha", "😂"); put("joy", "😂")
        put("wink", "😉"); put("cool", "😎")
        // Some values, such as this heart, are a base symbol followed by a variation selector. A
        // value can therefore be longer than one Char, so callers should treat it as a string.
        put("love", "❤️"); put("heart", "❤️"); put("kiss", "😘")
        put("hug", "🤗"); put("sad", "😢"); put("cry", "😭")
        put("crying", "😭"); put("angry", "😡"); put("mad", "😡")
        put("tired", "😫"); put("sleepy", "😴"); put("sleep", "😴")
        put("sick", "🤒"); put("scared", "😱"); put("shocked", "😲")
        put("wow", "😮"); put("thinking", "🤔"); put("hmm", "🤔")
        put("shrug", "🤷"); put("facepalm", "🤦")
        // Gestures
        put("ok", "👌"); put("okay", "👌"); put("thumbs", "👍"); put("yes", "👍")
        put("no", "👎"); put("clap", "👏"); put("wave", "👋")
        put("hi", "👋"); put("bye", "👋"); put("pray", "🙏")
        put("please", "🙏"); put("thanks", "🙏"); put("muscle", "💪")
        put("strong", "💪")
        // Nature & weather
        put("fire", "🔥"); put("hot", "🔥"); put("star", "⭐")
        put("sparkle", "✨"); put("sun", "☀️"); put("sunny", "☀️")
        put("rain", "🌧️"); put("snow", "❄️"); put("cold", "🥶")
        put("moon", "🌙"); put("night", "🌙"); put("cloud", "☁️")
        put("rainbow", "🌈"); put("lightning", "⚡")
        // Celebration
        put("party", "🎉"); put("birthday", "🎂"); put("cake", "🎂")
        put("gift", "🎁"); put("balloon", "🎈"); put("christmas", "🎄")
        put("pumpkin", "🎃"); put("ghost", "👻")
        // Food & drink
        put("coffee", "☕"); put("tea", "🍵"); put("beer", "🍺")
        put("wine", "🍷"); put("pizza", "🍕"); put("burger", "🍔")
        put("taco", "🌮"); put("fries", "🍟"); put("sushi", "🍣")
        put("cookie", "🍪"); put("donut", "🍩"); put("apple", "🍎")
        put("banana", "🍌"); put("egg", "🥚"); put("bread", "🍞")
        put("cheese", "🧀"); put("milk", "🥛"); put("water", "💧")
        put("lunch", "🍱"); put("dinner", "🍽️"); put("breakfast", "🍳")
        // Animals
        put("dog", "🐶"); put("puppy", "🐶"); put("cat", "🐱")
        put("kitten", "🐱"); put("bird", "🐦"); put("fish", "🐟")
        put("horse", "🐴"); put("cow", "🐮"); put("pig", "🐷")
        put("monkey", "🐵"); put("bear", "🐻"); put("bee", "🐝")
        put("bug", "🐛")
        // Travel & places
        put("car", "🚗"); put("truck", "🚚"); put("bus", "🚌")
        put("train", "🚆"); put("plane", "✈️"); put("flight", "✈️")
        put("bike", "🚲"); put("boat", "⛵"); put("rocket", "🚀")
        put("home", "🏠"); put("house", "🏠"); put("office", "🏢")
        put("school", "🏫"); put("hospital", "🏥"); put("church", "⛪")
        // Keys are single words. A query must match the start of one key, because search compares
        // whole keys with startsWith.
        put("beach", "🏖️"); put("mountain", "⛰️"); put("camping", "🏕️")
        put("tree", "🌳"); put("flower", "🌸"); put("rose", "🌹")
        // Communication & tech
        put("phone", "📱"); put("call", "📞"); put("text", "💬")
        put("email", "📧"); put("mail", "✉️"); put("computer", "💻")
        put("laptop", "💻"); put("tv", "📺"); put("camera", "📷")
        put("photo", "📷"); put("music", "🎵"); put("song", "🎶")
        put("guitar", "🎸"); put("game", "🎮"); put("movie", "🎬")
        put("book", "📖"); put("money", "💰"); put("cash", "💵")
        put("card", "💳")
        // Sports & activities
        put("gym", "🏋️"); put("run", "🏃"); put("running", "🏃")
        put("walk", "🚶"); put("swim", "🏊"); put("soccer", "⚽")
        put("football", "🏈"); put("basketball", "🏀"); put("baseball", "⚾")
        put("golf", "⛳"); put("tennis", "🎾"); put("ski", "⛷️")
        put("trophy", "🏆"); put("win", "🏆")
        // Time & misc
        put("clock", "🕐"); put("time", "⏰"); put("alarm", "⏰")
        put("calendar", "📅"); put("key", "🔑"); put("lock", "🔒")
        put("light", "💡"); put("idea", "💡"); put("warning", "⚠️")
        put("check", "✅"); put("done", "✅"); put("cross", "❌")
        put("question", "❓"); put("hundred", "💯")
        // People & symbols
        put("baby", "👶"); put("kid", "🧒"); put("family", "👪")
        put("doctor", "🩺"); put("police", "👮"); put("eyes", "👀")
        put("skull", "💀"); put("poop", "💩"); put("zzz", "💤")
        put("boom", "💥"); put("bomb", "💣"); put("gem", "💎")
        put("crown", "👑"); put("ring", "💍"); put("bell", "🔔")
        put("gun", "🔫"); put("knife", "🔪"); put("tools", "🛠️")
        put("hammer", "🔨"); put("flag", "🏁"); put("goal", "🥅")
        put("medal", "🏅")
        // More food
        put("pepper", "🌶️"); put("chicken", "🍗"); put("steak", "🥩")
        put("salad", "🥗"); put("corn", "🌽"); put("popcorn", "🍿")
        // "icecream" has no space. forWord("ice") returns null, while search("ice") still finds
        // this entry through its prefix.
        put("icecream", "🍦"); put("candy", "🍬"); put("chocolate", "🍫")
        put("pie", "🥧"); put("soup", "🍲"); put("rice", "🍚")
        // Misc objects
        put("shopping", "🛒"); put("bag", "👜"); put("shirt", "👕")
        put("dress", "👗"); put("shoes", "👟"); put("hat", "🧢")
        put("glasses", "👓"); put("umbrella", "☂️")
    }

    // (word, emoji) pairs in the same order as [byWord], used by [search].
    private val all: List<Pair<String, String>> = byWord.entries.map { it.key to it.value }

    /** Fixed set of emoji shown in the emoji picker panel. */
    val panel: List<String> = listOf(
        "😀", "😂", "😊", "😉", "😍", "😘", "😎", "🤔", "🙄", "😭",
        "😢", "😡", "😱", "🤮", "😴", "🤗", "🤣", "😅", "😬", "😏",
        "🤦", "👍", "👎", "👌", "👋", "🙏", "👏", "💪", "✌️", "🤞",
        "❤️", "💕", "💔", "🔥", "⭐", "✨", "🎉", "🎂", "🎁", "☀️",
        "🌧️", "❄️", "☕", "🍺", "🍕", "🍔", "🌮", "🍽️", "🐶", "🐱",
        "🚗", "✈️", "🏠", "📱", "📞", "✅", "❌", "❓", "⚠️", "💯",
        "💤", "👀", "💀",
    )

    /** Emoji for an exact [word] (case-insensitive), or null if there is no mapping. */
    fun forWord(word: String): String? = byWord[word.lowercase()]

    /**
     * All (word, emoji) pairs whose keyword starts with [prefix] (case-insensitive).
     * Empty [prefix] returns the full list.
     */
    fun search(prefix: String): List<Pair<String, String>> {
        // Lowercasing makes "CA" and "ca" behave the same. It only helps because every key above
        // is already lowercase.
        val p = prefix.lowercase()
        // An empty prefix returns the shared list itself rather than a filtered copy. Callers get
        // the same read-only instance on every such call.
        if (p.isEmpty()) return all
        // filter keeps the insertion order of the map. For example, search("ca") returns cake,
        // cat, car, camping, call, camera, cash, card, calendar and candy, in that order. A prefix
        // that matches nothing gives an empty list.
        return all.filter { (word, _) -> word.startsWith(p) }
    }
}
