/*
 * Holds per-language word lists: question starters, exclamation words, greeting words and
 * offensive words, plus optional opening marks, punctuation marks and words expected after an
 * opener. The constructor is private, so every instance is built in the companion object, and
 * callers reach one only through of(language). of() looks up a map keyed by two-letter code that
 * is filled once, when the companion initializes, and returns the English tables for any code not
 * in it. When that map is built, each non-English entry is copied with a widened offensive set, so
 * readers never have to merge languages themselves. English, Danish and Portuguese keep the
 * defaults of no openers and empty marks; German and French set only marks; only Spanish passes
 * openers and afterOpener.
 */
package com.bririren.twyn.engine

/**
 * Language-specific word tables: question starters, exclamations, greetings and offensive words.
 */
class LanguageWords private constructor(
    val questionStarts: Set<String>,
    val exclaim: Set<String>,
    val greetings: Set<String>,
    val offensive: Set<String>,
    /**
     * Inverted opening punctuation marks (`¿`, `¡`); empty for languages without them.
     */
    val openers: List<String> = emptyList(),
    /**
     * Language-specific punctuation marks; "" for languages without them.
     */
    val marks: String = "",
    /**
     * Words expected right after an opener; empty for languages without openers.
     */
    val afterOpener: Set<String> = emptySet(),
) {
    /**
     * Companion properties initialize top to bottom, and ALL reads EN, DA, DE, ES, FR, PT and
     * ORDINARY, so it must stay declared after all of them. mapValues copies every field unchanged
     * except offensive, which becomes the language's own set joined with the English set minus
     * that language's ORDINARY entries. For "de", the added words are the English set without
     * "dick". For "es", ORDINARY has no entry, so the elvis fallback subtracts nothing and the
     * whole English set is added. EN is appended after mapValues, so English is never merged with
     * itself. Any code missing from ALL, such as "nl", makes of() return EN.
     */
    companion object {
        /** English. */
        private val EN = LanguageWords(
            questionStarts = setOf(
                "what", "where", "when", "who", "whom", "whose", "why", "how", "which",
                "is", "are", "am", "was", "were",
                "do", "does", "did",
                "can", "could", "will", "would", "should", "shall",
                "have", "has", "had", "may", "might",
                "isn't", "aren't", "don't", "doesn't", "didn't",
                "can't", "couldn't", "won't", "wouldn't", "shouldn't", "haven't", "hasn't",
                "wanna", "anyone", "anybody", "any",
            ),
            exclaim = setOf(
                "wow", "thanks", "thank", "great", "awesome", "congrats", "congratulations",
                "yay", "omg", "lol", "haha", "hahaha", "amazing", "perfect", "nice", "cool",
                "yes", "no", "stop", "help", "hurry", "wait",
                "birthday", "welcome", "cheers", "love", "goodnight", "morning",
                "hi", "hello", "hey", "bye", "ok", "okay", "sweet",
            ),
            greetings = setOf(
                "hi", "hey", "hello", "dear", "thanks", "thank", "call", "text", "with", "and",
                "ask", "tell", "from", "to", "for", "love", "miss", "at",
            ),
            // English offensive set.
            offensive = setOf(
                "fuck", "fucks", "fucked", "fucking", "fucker", "fuckers", "motherfucker", "motherfucking",
                "shit", "shits", "shitty", "bullshit", "cunt", "cunts", "cock", "cocks",
                "dick", "dicks", "pussy", "pussies", "bitch", "bitches",
                "asshole", "assholes", "bastard", "bastards", "wanker", "wankers", "twat", "twats",
                "slut", "sluts", "whore", "whores",
                "nigger", "niggers", "nigga", "niggas", "faggot", "faggots", "fag", "fags",
                "retard", "retards", "retarded", "kike", "spic", "chink", "tranny", "prick", "pricks",
                "tits", "jizz", "cum", "piss", "pissed", "damn", "crap",
            ),
        )

        /** Danish. */
        private val DA = LanguageWords(
            questionStarts = setOf(
                "hvad", "hva", "hvor", "hvorfor", "hvordan", "hvornår", "hvem",
                "hvilken", "hvilket", "hvilke",
                "er", "kan", "kunne", "vil", "ville", "skal", "skulle",
                "har", "havde", "må", "gider", "tror", "mon",
            ),
            exclaim = setOf(
                "tak", "hej", "hejsa", "fedt", "super", "skønt", "dejligt", "tillykke",
                "godnat", "godmorgen", "farvel", "ja", "nej", "hjælp", "vent", "sejt",
                "sådan", "skål", "op",
            ),
            greetings = setOf(
                "hej", "kære", "tak", "til", "fra", "med", "og",
                "ring", "skriv", "spørg", "hilsen", "kys",
            ),
            // Danish offensive set.
            offensive = setOf(
                "fisse", "fissen", "kusse", "pik", "pikken", "pikke", "luder", "ludder",
                "neger", "negre", "negrene", "perker", "perkere", "bøsserøv", "røvhul",
                "kælling", "spasser", "mongol", "lort", "lorte", "pis",
            ),
        )

        /** German. */
        private val DE = LanguageWords(
            questionStarts = setOf(
                "was", "wo", "wann", "wer", "wen", "wem", "wessen", "warum", "wieso",
                "weshalb", "weswegen", "wie",
                "welche", "welcher", "welches", "welchen", "welchem",
                "woher", "wohin", "womit", "wofür", "worüber", "wozu",
                "ist", "sind", "bist", "seid", "warst",
                "hast", "hat", "habt", "hattest", "hättest",
                "kannst", "könnt", "könntest", "könnten",
                "willst", "wollt", "möchtest",
                "soll", "sollen", "sollte", "solltest",
                "darf", "darfst", "dürfen",
                "gibt", "gehst", "kommst", "kommt", "machst",
                "weißt", "wisst", "würdest", "würden", "wärst", "wäre",
            ),
            exclaim = setOf(
                "danke", "hallo", "hi", "hey", "super", "toll", "klasse",
                "wow", "juhu", "hurra", "prima", "spitze", "genial",
                "perfekt", "cool", "geil", "ja", "nein",
                "hilfe", "stopp", "halt", "warte", "achtung",
                "glückwunsch", "willkommen", "tschüss", "tschüs", "ciao", "prost",
                "gerne", "gern", "bitte", "nacht", "morgen", "tag", "wochenende",
                "geburtstag", "haha", "hahaha", "lol", "endlich", "schade",
            ),
            greetings = setOf(
                "hallo", "hi", "hey", "liebe", "lieber", "danke", "an",
                "von", "mit", "und", "für", "ruf", "schreib",
                "frag", "sag", "grüße", "gruß", "servus", "moin",
            ),
            // German offensive set.
            offensive = setOf(
                "scheiße", "scheisse", "scheiß", "fick", "ficken", "fickt", "gefickt",
                "arsch", "arschloch", "arschlöcher", "wichser", "fotze", "fotzen",
                "schlampe", "schlampen", "hure", "huren", "hurensohn", "schwuchtel", "neger",
                "kanake", "kanaken", "spast", "spasti", "missgeburt", "nutte", "nutten",
                "pisser", "pimmel", "muschi", "verdammt",
            ),
            marks = "„“",
        )

        /**
         * Spanish. `openers` are the opening `¿`/`¡`.
         */
        private val ES = LanguageWords(
            questionStarts = setOf(
                "qué", "dónde", "adónde", "cuándo", "quién", "quiénes", "cómo",
                "cuál", "cuáles", "cuánto", "cuánta", "cuántos", "cuántas",
                "puedes", "puede", "podemos", "podrías", "podría",
                "tienes", "hay", "estás", "eres", "vas", "vienes",
                "quieres", "sabes", "sabías", "has", "habéis", "verdad",
            ),
            exclaim = setOf(
                "gracias", "hola", "genial", "perfecto", "perfecta", "excelente", "bien",
                "vale", "sí", "no", "ayuda", "espera", "felicidades", "enhorabuena",
                "bienvenido", "bienvenida", "adiós", "chao", "chau", "salud", "guau", "claro",
                "dale", "días", "noches", "tardes", "jaja", "jajaja", "olé", "vamos", "increíble",
            ),
            greetings = setOf(
                "hola", "querido", "querida", "gracias", "con", "y", "de",
                "para", "a", "llama", "escribe", "pregunta", "dile", "saludos", "besos", "abrazos",
            ),
            // Spanish offensive set.
            offensive = setOf(
                "puta", "putas", "puto", "putos", "mierda", "joder", "coño", "cabrón",
                "cabrona", "cabrones", "gilipollas", "pendejo", "pendeja", "pendejos",
                "chinga", "chingar", "chingada", "verga", "polla", "maricón", "maricones",
                "marica", "culero", "zorra", "negrata", "sudaca", "hijueputa", "carajo",
                "mamón", "follar",
            ),
            openers = listOf("¿", "¡"),
            marks = "¿¡",
            // Question words that follow an opening `¿`.
            afterOpener = setOf(
                "qué", "cómo", "dónde", "adónde", "cuándo", "quién", "quiénes",
                "cuál", "cuáles", "cuánto", "cuánta", "cuántos", "cuántas",
            ),
        )

        /** French. */
        private val FR = LanguageWords(
            questionStarts = setOf(
                "qui", "quoi", "où", "quand", "comment", "pourquoi",
                "combien", "quel", "quelle", "quels", "quelles", "lequel", "laquelle",
                "est", "es", "êtes", "as", "avez",
                "peux", "peut", "pouvez", "pourrais", "pourriez",
                "veux", "voulez", "voudrais",
                "sais", "savez", "vas", "allez", "connais",
            ),
            exclaim = setOf(
                "merci", "salut", "bonjour", "bonsoir", "coucou", "super", "génial",
                "parfait", "bravo", "félicitations", "bienvenue", "oui", "non",
                "aide", "attends", "stop", "allez", "santé",
                "cool", "top", "ouf", "bisous", "bises",
                "nuit", "journée", "soirée", "anniversaire", "mdr", "haha",
                "vite", "enfin", "dommage", "zut", "chouette",
                "excellent", "magnifique", "incroyable",
            ),
            greetings = setOf(
                "salut", "bonjour", "coucou", "cher", "chère", "merci", "avec",
                "et", "de", "pour", "à", "appelle", "écris", "demande", "dis",
                "bisous", "bises",
            ),
            // French offensive set.
            offensive = setOf(
                "putain", "merde", "connard", "connards", "connasse", "salope", "salopes",
                "salaud", "enculé", "enculés", "enculer", "pute", "putes", "bite", "chatte",
                "couille", "couilles", "nique", "niquer", "pédé", "pédés", "pd", "bougnoule",
                "nègre", "négro", "bordel", "conne", "fdp",
            ),
            marks = "«»",
        )

        /** Portuguese. */
        private val PT = LanguageWords(
            questionStarts = setOf(
                "quê", "onde", "aonde", "quando", "quem", "como",
                "qual", "quais", "quanto", "quanta", "quantos", "quantas", "cadê",
                "será", "pode", "podes", "posso", "podemos", "poderia",
                "tens", "tá", "estás", "vais", "sabe", "sabes", "queres",
            ),
            exclaim = setOf(
                "obrigado", "obrigada", "valeu", "oi", "olá", "ótimo", "ótima",
                "perfeito", "perfeita", "parabéns", "sim", "não", "socorro", "ajuda",
                "espera", "tchau", "saúde", "nossa", "legal", "show", "massa", "beleza", "demais",
                "kkk", "kkkk", "kkkkk", "haha", "noite", "dia", "tarde",
                "beijos", "beijo", "abraço", "abraços", "bora",
                "maravilha", "incrível", "lindo", "linda", "top",
            ),
            greetings = setOf(
                "oi", "olá", "querido", "querida", "obrigado", "obrigada",
                "com", "e", "de", "para", "a", "liga", "escreve",
                "pergunta", "fala", "beijos", "abraços", "abraço",
            ),
            // Portuguese offensive set.
            offensive = setOf(
                "porra", "caralho", "merda", "puta", "putas", "puto", "foda", "foder", "fodido",
                "fodase", "buceta", "boceta", "cu", "cuzão", "viado", "arrombado", "piroca",
                "vadia", "corno", "cacete",
            ),
        )

        /**
         * English offensive words that are ordinary words in the given language, so they are
         * not added to that language's offensive set.
         */
        private val ORDINARY: Map<String, Set<String>> = mapOf(
            "da" to setOf("fag", "slut"),
            "de" to setOf("dick"),
            "fr" to setOf("retard", "retards"),
        )

        /**
         * Word tables per 2-letter family code; every non-English language also gets the English
         * offensive words, minus its ordinary ones (see [ORDINARY]).
         */
        private val ALL: Map<String, LanguageWords> = mapOf(
            "da" to DA, "de" to DE, "es" to ES, "fr" to FR, "pt" to PT,
        ).mapValues { (language, words) ->
            LanguageWords(
                words.questionStarts, words.exclaim, words.greetings,
                words.offensive + (EN.offensive - (ORDINARY[language] ?: emptySet())),
                words.openers, words.marks, words.afterOpener,
            )
        } + ("en" to EN)

        /**
         * The word tables for a 2-letter family code, falling back to English.
         */
        fun of(language: String): LanguageWords = ALL[language] ?: EN
    }
}
