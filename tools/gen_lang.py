#!/usr/bin/env python3
"""Builds a language's data files from plain inputs.

    python3 tools/gen_lang.py LANG [--out DIR]

Reads tools/data/LANG/words.txt (one "word count" a line; the word as it is written, e.g. "I",
"London", "don't"), tools/data/LANG/corpus.txt (plain prose) and tools/data/LANG/attribution.txt,
and writes LANG.lex (the dictionary, engine/Lexicon.kt reads it), LANG.lm (the word trigram model,
engine/LanguageModel.kt), LANG.chr (the letter trigram model, engine/CharModel.kt) and LANG.txt
(the attribution, Languages.attribution) into DIR: src/main/assets for
English, stubs/lang-LANG for any other language. The same inputs always give the same bytes.

Every word of the corpus joins the dictionary too. All files are little-endian.
"""
import argparse
import math
import os
import re
import struct
import sys
import unicodedata
from collections import Counter, defaultdict

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))

# The language's letters beyond a-z, in its own order: CharModel.extraLetters, which the symbol
# panel leads with.
EXTRA_LETTERS = {"en": "", "da": "æøå", "de": "äöüß", "es": "ñ", "fr": "", "pt": "ç"}

# The tile's keys, in key order. This must stay exactly KeyMap.TILE's letters
# (src/main/java/com/bririren/twyn/engine/KeyMap.kt): the lexicon is stored in this map's key order
# and its completion index holds these key numbers.
TILE_KEYS = ["qw", "er", "ty", "ui", "op", "as", "df", "gh", "jk", "l", "zx", "cv", "bn", "m"]
TILE_OF = {c: k for k, letters in enumerate(TILE_KEYS) for c in letters}

# Folds that Unicode decomposition does not give, as KeyMap.EXTRA_FOLDS has them.
EXTRA_FOLDS = {"æ": "a", "ø": "o", "œ": "o", "ß": "s", "ð": "d", "đ": "d",
               "ł": "l", "þ": "t", "ı": "i", "ħ": "h", "ŧ": "t"}

# Lexicon flags (Lexicon.FLAG_*).
FLAG_CAPITALISED, FLAG_CONTRACTION, FLAG_UNSEEN, FLAG_TWIN = 1, 2, 4, 8
COMPLETIONS_PER_PREFIX = 8

# Language model tokens below `reserved` (LanguageModel.BOS/EOS/UNK/COMMA).
BOS, EOS, UNK, COMMA = 0, 1, 2, 3
RESERVED = 4
DISCOUNT = 0.75


def fold(ch):
    """KeyMap.fold: the lower-case base letter of a character below U+0250."""
    c = ch.lower()[0]
    if ch >= "\u0250":
        return c
    return EXTRA_FOLDS.get(c) or unicodedata.normalize("NFD", c)[0]


def tile_sequence(word):
    """KeyMap.TILE.sequence: one key per character that has one; others are skipped."""
    return [TILE_OF[f] for f in map(fold, word) if f in TILE_OF]


def tile_compare_key(seq):
    """KeyMap.compare as a sort key: key by key, a sequence before its own extensions."""
    return tuple(seq)


def pack_prefix(seq):
    """Lexicon.packPrefix: the length in the top byte, then six bits a key."""
    word = len(seq) << 24
    for i, k in enumerate(seq):
        word |= k << (i * 6)
    return word


def read_words(path):
    words = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.split("#", 1)[0].strip()
            if not line:
                continue
            word, count = line.rsplit(None, 1)
            words[word] = words.get(word, 0) + int(count)
    return words


# Tokens as engine/Context.kt reads text: words of letters with inner apostrophes; . ! ? and line
# ends close a sentence; quotes and brackets are skipped; any other mark counts as a comma.
TOKEN = re.compile(r"[^\W\d_]+(?:['\u2019][^\W\d_]+)*|[.!?\n]|[\"'()“”¿¡«»„‚‘]|[^\S\n]+|.", re.UNICODE)
SKIPPED = set("\"'()“”¿¡«»„‚‘")


def sentences(text):
    """The corpus as sentences, each a list of words (str) and COMMA marks (None)."""
    out, cur = [], []
    for m in TOKEN.finditer(text):
        t = m.group(0)
        if t in ".!?\n":
            if cur:
                out.append(cur)
            cur = []
        elif t in SKIPPED or t.isspace():
            continue
        elif t[0].isalpha():
            cur.append(t.replace("\u2019", "'"))
        elif cur and cur[-1] is not None:
            cur.append(None)
    if cur:
        out.append(cur)
    # A comma at a sentence's end adds nothing.
    return [[w for i, w in enumerate(s) if w is not None or i < len(s) - 1] for s in out]


def build_vocabulary(listed, corpus):
    """Entries (spelling -> count) and which of them the corpus never shows."""
    by_lower = {w.lower(): w for w in listed}
    seen_lower = set()
    # A corpus word not listed keeps its lower-case form if it is ever written so, or if it
    # only opens sentences; a word always capitalised inside sentences is a name.
    forms = defaultdict(Counter)
    for s in corpus:
        for i, w in enumerate(s):
            if w is None:
                continue
            seen_lower.add(w.lower())
            forms[w.lower()][w if i > 0 else w.lower()] += 1
    # A corpus occurrence is worth as much as one of the listed words the corpus shows.
    shown = [lower for lower in forms if lower in by_lower]
    scale = sum(listed[by_lower[w]] for w in shown) / max(1, sum(sum(forms[w].values()) for w in shown))
    entries = dict(listed)
    for lower, counter in sorted(forms.items()):
        if lower in by_lower:
            continue
        spelling = lower if lower in counter else counter.most_common(1)[0][0]
        entries[spelling] = max(1, round(scale * sum(counter.values())))
        by_lower[lower] = spelling
    unseen = {w for w in entries if w.lower() not in seen_lower}
    return entries, by_lower, unseen


def twin_key(word):
    """Letters alone, case, accents and apostrophes aside: words equal here share every sequence."""
    return "".join(fold(c) for c in word if c.isalpha())


def write_lexicon(path, entries, unseen):
    total = sum(entries.values())
    twins = Counter(twin_key(w) for w in entries)
    rows = []
    for w, c in entries.items():
        lp = max(-32000, round(100 * math.log(c / total)))
        flags = 0
        if w[0].isupper():
            flags |= FLAG_CAPITALISED
        if "'" in w:
            flags |= FLAG_CONTRACTION
        if w in unseen:
            flags |= FLAG_UNSEEN
        if twins[twin_key(w)] > 1:
            flags |= FLAG_TWIN
        rows.append((tile_compare_key(tile_sequence(w)), -lp, w, lp, flags))
    # Stored in the tile's key order; words of one sequence commonest first.
    rows.sort()
    words = [r[2] for r in rows]
    seqs = [list(r[0]) for r in rows]
    lps = [r[3] for r in rows]

    # The completion index: for every prefix of 1..4 keys, the eight commonest longer entries,
    # the first met winning a tie, as Lexicon.completions walks them.
    index = defaultdict(list)
    for pos, seq in enumerate(seqs):
        for n in range(1, min(4, len(seq) - 1) + 1):
            index[pack_prefix(seq[:n])].append(pos)
    completion = []
    for key in sorted(index):
        best = sorted(index[key], key=lambda p: (-lps[p], p))[:COMPLETIONS_PER_PREFIX]
        completion.append((key, best + [-1] * (COMPLETIONS_PER_PREFIX - len(best))))

    pool = [w.encode("utf-8") for w in words]
    offsets = [0]
    for b in pool:
        offsets.append(offsets[-1] + len(b))
    with open(path, "wb") as f:
        f.write(b"TWLX")
        f.write(struct.pack("<iii", 1, len(words), len(completion)))
        f.write(struct.pack("<%di" % len(offsets), *offsets))
        f.write(struct.pack("<%dh" % len(lps), *lps))
        f.write(bytes(r[4] for r in rows))
        f.write(b"".join(pool))
        for key, ids in completion:
            f.write(struct.pack("<i8i", key, *ids))
    return words


def write_model(path, words, entries, by_lower, corpus):
    """The word trigram model: absolute discounting, interpolated, stored as backoff tables."""
    lex_id = {w: i for i, w in enumerate(words)}
    vocab = RESERVED + len(words)

    def lm_id(w):
        if w is None:
            return COMMA
        spelling = w if w in lex_id else by_lower.get(w.lower())
        return RESERVED + lex_id[spelling] if spelling in lex_id else UNK

    streams = [[BOS, BOS] + [lm_id(w) for w in s] + [EOS] for s in corpus]
    tokens = sum(len(s) - 2 for s in streams)

    # Unigrams: the marks by their share of the corpus, the words by their listed counts.
    marks = Counter(t for s in streams for t in s[2:] if t < RESERVED)
    uni = [0.0] * vocab
    uni[BOS] = 1e-9
    uni[EOS] = marks[EOS] / tokens
    uni[COMMA] = marks[COMMA] / tokens
    uni[UNK] = 1.0 / tokens
    words_mass = 1.0 - uni[EOS] - uni[COMMA] - uni[UNK]
    total = sum(entries.values())
    for w, i in lex_id.items():
        uni[RESERVED + i] = words_mass * entries[w] / total

    bi_count = defaultdict(Counter)
    tri_count = defaultdict(Counter)
    for s in streams:
        for i in range(2, len(s)):
            tri_count[(s[i - 2], s[i - 1])][s[i]] += 1
            bi_count[s[i - 1]][s[i]] += 1

    def interpolate(counts, lower):
        """P(w) for the seen followers of one context and its weight on [lower]."""
        n = sum(counts.values())
        lam = DISCOUNT * len(counts) / n
        return {w: (c - DISCOUNT) / n + lam * lower(w) for w, c in counts.items()}, lam

    bigram = {}
    backoff = [0.0] * vocab
    for w1, counts in bi_count.items():
        probs, lam = interpolate(counts, lambda w: uni[w])
        bigram[w1] = probs
        backoff[w1] = math.log(lam)

    def p2(w1, w2):
        probs = bigram.get(w1)
        if probs and w2 in probs:
            return probs[w2]
        return math.exp(backoff[w1]) * uni[w2]

    # The sentence start reads as (BOS, BOS); its bigram is kept, priced as never seen, so the
    # first words' trigrams hang under it.
    bigram.setdefault(BOS, {})
    if BOS not in bigram[BOS]:
        bigram[BOS][BOS] = math.exp(-40.95)

    cost = lambda p: min(4095, max(0, round(-100 * math.log(p))))
    short = lambda x: max(-32768, min(32767, round(x)))

    bi_start, bi, bi_bo, tri_start, tri = [0], [], [], [0], []
    for w1 in range(vocab):
        for w2 in sorted(bigram.get(w1, {})):
            bi.append((w2 << 12) | cost(bigram[w1][w2]))
            follow = tri_count.get((w1, w2))
            if follow:
                probs, lam = interpolate(follow, lambda w3: p2(w2, w3))
                bi_bo.append(short(1000 * math.log(lam)))
                for w3 in sorted(probs):
                    tri.append((w3 << 12) | cost(probs[w3]))
            else:
                bi_bo.append(0)
            tri_start.append(len(tri))
        bi_start.append(len(bi))

    with open(path, "wb") as f:
        f.write(b"TWLM")
        f.write(struct.pack("<iiiii", 1, vocab, RESERVED, len(bi), len(tri)))
        f.write(struct.pack("<%dh" % vocab, *[short(100 * math.log(p)) for p in uni]))
        f.write(struct.pack("<%dh" % vocab, *[short(1000 * b) for b in backoff]))
        f.write(struct.pack("<%di" % len(bi_start), *bi_start))
        f.write(struct.pack("<%di" % len(bi), *bi))
        f.write(struct.pack("<%dh" % len(bi_bo), *bi_bo))
        f.write(struct.pack("<%di" % len(tri_start), *tri_start))
        f.write(struct.pack("<%di" % len(tri), *tri))


def write_chars(path, lang, entries):
    """The letter trigram model (CharModel): every word weighted by the log of its count."""
    letters = "abcdefghijklmnopqrstuvwxyz" + EXTRA_LETTERS.get(lang, "")
    size = len(letters) + 1

    def index(ch):
        c = ch.lower()
        if c in letters:
            return letters.index(c) + 1
        base = unicodedata.normalize("NFD", c)[0]
        return letters.index(base) + 1 if base in letters else 0

    c1 = [0.0] * size
    c2 = [[0.0] * size for _ in range(size)]
    c3 = defaultdict(float)
    for w, n in entries.items():
        weight = 1.0 + math.log(n)
        seq = [0, 0] + [index(c) for c in w if c.isalpha()] + [0]
        for i in range(2, len(seq)):
            c1[seq[i]] += weight
            c2[seq[i - 1]][seq[i]] += weight
            c3[(seq[i - 2], seq[i - 1], seq[i])] += weight
    # Interpolated: add-one letters, then each order leaning on the one below by K pseudo-counts.
    k = 4.0
    n1 = sum(c1)
    p1 = [(c + 1.0) / (n1 + size) for c in c1]
    p2 = []
    for a in range(size):
        ctx = sum(c2[a])
        p2.append([(c2[a][b] + k * p1[b]) / (ctx + k) for b in range(size)])
    table = []
    for a in range(size):
        for b in range(size):
            ctx = sum(c3.get((a, b, c), 0.0) for c in range(size))
            for c in range(size):
                p = (c3.get((a, b, c), 0.0) + k * p2[b][c]) / (ctx + k)
                table.append(max(-32768, round(100 * math.log(p))))
    with open(path, "wb") as f:
        f.write(b"TWCH")
        f.write(struct.pack("<ii", 1, len(letters)))
        f.write(struct.pack("<%dH" % len(letters), *[ord(c) for c in letters]))
        f.write(struct.pack("<%dh" % len(table), *table))


def main():
    ap = argparse.ArgumentParser(description="Build LANG.lex, LANG.lm and LANG.chr.")
    ap.add_argument("lang")
    ap.add_argument("--out", help="output folder (default: src/main/assets for en, else stubs/lang-LANG)")
    args = ap.parse_args()
    lang = args.lang
    src = os.path.join(ROOT, "tools", "data", lang)
    out = args.out or os.path.join(ROOT, "src/main/assets" if lang == "en" else "stubs/lang-" + lang)
    os.makedirs(out, exist_ok=True)

    listed = read_words(os.path.join(src, "words.txt"))
    with open(os.path.join(src, "corpus.txt"), encoding="utf-8") as f:
        corpus = sentences(f.read())
    entries, by_lower, unseen = build_vocabulary(listed, corpus)
    words = write_lexicon(os.path.join(out, lang + ".lex"), entries, unseen)
    write_model(os.path.join(out, lang + ".lm"), words, entries, by_lower, corpus)
    write_chars(os.path.join(out, lang + ".chr"), lang, entries)
    # The attribution Languages.attribution shows, as LANG.txt.
    with open(os.path.join(src, "attribution.txt"), encoding="utf-8") as f:
        attribution = f.read()
    with open(os.path.join(out, lang + ".txt"), "w", encoding="utf-8") as f:
        f.write(attribution)
    print("%s: %d words, %d sentences -> %s" % (lang, len(words), len(corpus), out), file=sys.stderr)


if __name__ == "__main__":
    main()
