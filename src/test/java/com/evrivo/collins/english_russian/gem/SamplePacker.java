/*
 * Converts line-based text sources into PRC record files: two sound bases whose clips are
 * generated sine tones, a dictionary, and two morphology bases. Dictionary articles are split into
 * styled chunks, and their sound tags are rewritten to the ids of the sound bases. packAll fixes
 * the order: the sound bases are packed first, because packSound returns the word lists that
 * packDictionary needs. Each packer parses lines into a Header plus its own lists, fills a Prc
 * with typed, indexed records and writes it out; Header.write supplies the leading fields of every
 * header record.
 */
package com.evrivo.collins.english_russian.gem;

import com.evrivo.engine.sldHeader;
import com.evrivo.engine.sldStr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Packs the plain-text sample bases (stubs/sample, their formats are told at their tops) into the
 * .prc files that the app opens, in the record layouts that the stand-in engine (stubs/com/evrivo)
 * and JavaMorphoData read.
 */
public final class SamplePacker {
    /**
     * Base names; each gets .prc appended as its file name, and Prc.write also copies that name
     * into the file's header.
     */
    public static final String DICTIONARY = "EnRuDict", SOUND_EN = "EnSound", SOUND_RU = "RuSound",
            MORPH_EN = "EnMorph", MORPH_RU = "RuMorph";

    public static void packAll(File srcDir, File outDir) throws IOException {
        outDir.mkdirs();
        String[] en = packSound(new File(srcDir, "sound_en.txt"), new File(outDir, SOUND_EN + ".prc"));
        String[] ru = packSound(new File(srcDir, "sound_ru.txt"), new File(outDir, SOUND_RU + ".prc"));
        // The English words come first and the Russian words second, so direction 0 gets English
        // sound ids and direction 1 Russian ones.
        packDictionary(new File(srcDir, "dictionary.txt"), new File(outDir, DICTIONARY + ".prc"), en, ru);
        packMorphology(new File(srcDir, "morph_en.txt"), new File(outDir, MORPH_EN + ".prc"));
        packMorphology(new File(srcDir, "morph_ru.txt"), new File(outDir, MORPH_RU + ".prc"));
    }

    /** sounds[d]: the words of direction d's sound base, by id, for its articles' sound tags. */
    public static void packDictionary(File src, File out, String[]... sounds) throws IOException {
        // Keys go to file until the first direction line and to the latest direction after it.
        // word and locked lines add an entry to that direction's words, info lines add one to its
        // infos, and indented lines extend the latest entry.
        Header file = new Header(), dir = null;
        List<Header> dirs = new ArrayList<Header>();
        Entry entry = null;
        for (String line : lines(src)) {
            // kv is the trimmed line split at its first space into key and value. Whether a line
            // is a body line is tested on the untrimmed line, whose first char exists because
            // lines() dropped blank lines.
            String[] kv = line.trim().split(" ", 2);
            if (Character.isWhitespace(line.charAt(0)))
                entry.add(line.trim());
            else if (kv[0].equals("direction")) {
                // A direction line reads as id, source language code, target language code.
                String[] p = kv[1].split(" ");
                dirs.add(dir = new Header());
                dir.id = Integer.parseInt(p[0]);
                dir.from = p[1];
                dir.to = p[2];
            } else if (kv[0].equals("word") || kv[0].equals("locked") || kv[0].equals("info"))
                (kv[0].equals("info") ? dir.infos : dir.words).add(entry = new Entry(kv[1], !kv[0].equals("locked")));
            else if (!(dir != null ? dir : file).parse(kv[0], kv[1]))
                throw new IOException("unknown line: " + line);
        }
        // The comparator orders words by strWCMP and falls back to the static strWCmp only on
        // ties; both get NUL-terminated arrays from chars().
        final sldStr str = new sldStr();
        Prc prc = new Prc(file);
        // Each image value is parsed as a hex RGB colour and drawn as a disk, stored as an IMGS
        // record under its key.
        for (Map.Entry<Integer, String> image : file.images.entrySet())
            prc.add("IMGS", image.getKey(), png(Integer.parseInt(image.getValue(), 16)));
        for (int d = 0; d < dirs.size(); d++) {
            final Header h = dirs.get(d);
            h.words.sort((a, b) -> {
                int c = str.strWCMP(chars(a.word), chars(b.word));
                return c != 0 ? c : sldStr.strWCmp(chars(a.word), chars(b.word));
            });
            // DIRH record d holds the header fields, the sorted words each with its free flag
            // (false only for locked lines), and then the info titles in file order.
            prc.add("DIRH", d, bytes(data -> {
                h.write(data);
                data.writeInt(h.words.size());
                for (Entry e : h.words) {
                    data.writeUTF(e.word);
                    data.writeBoolean(e.free);
                }
                data.writeShort(h.infos.size());
                for (Entry e : h.infos)
                    data.writeUTF(e.word);
            }));
            // A direction with no matching sound list gets an empty one, so its sound tags stay as
            // written.
            List<String> sound = d < sounds.length ? Arrays.asList(sounds[d]) : new ArrayList<String>();
            // ART<d> record i is the article of the i-th word after sorting, which is why this
            // runs after the sort; INF<d> holds the info articles in file order.
            for (int i = 0; i < h.words.size(); i++)
                prc.add("ART" + d, i, article(h.words.get(i).body.toString(), sound));
            for (int i = 0; i < h.infos.size(); i++)
                prc.add("INF" + d, i, article(h.infos.get(i).body.toString(), sound));
        }
        prc.write(out);
    }

    /** Returns the words of the base by their ids. */
    public static String[] packSound(File src, File out) throws IOException {
        // Lines read sound <word> <tone>; the tone is cut off at the last space, so the word may
        // itself contain spaces. Any other key must be a header key, and rate is one of them.
        final Header h = new Header();
        final List<String> words = new ArrayList<String>();
        List<Integer> tones = new ArrayList<Integer>();
        for (String line : lines(src)) {
            String[] kv = line.split(" ", 2);
            if (kv[0].equals("sound")) {
                int sp = kv[1].lastIndexOf(' ');
                words.add(kv[1].substring(0, sp));
                tones.add(Integer.parseInt(kv[1].substring(sp + 1)));
            } else if (!h.parse(kv[0], kv[1]))
                throw new IOException("unknown line: " + line);
        }
        Prc prc = new Prc(h);
        // SNDH holds the header, the word count, and then each word followed by the one shared
        // rate.
        prc.add("SNDH", 0, bytes(data -> {
            h.write(data);
            data.writeInt(words.size());
            for (String w : words) {
                data.writeUTF(w);
                data.writeInt(h.rate);
            }
        }));
        for (int i = 0; i < words.size(); i++) {
            // Each clip is 0.3 s of 16-bit PCM, low byte first; at a rate of 8000 that is n = 2400
            // samples and 4800 bytes.
            int n = h.rate * 3 / 10;
            byte[] pcm = new byte[2 * n];
            for (int j = 0; j < n; j++) {
                // fade rises linearly over the first rate*0.02 samples and falls over the last as
                // many, and is 1 in between (160 samples at rate 8000). The peak of 12000 stays
                // within the range of a signed short.
                double fade = Math.min(1, Math.min(j, n - j) / (h.rate * 0.02));
                int s = (int) (12000 * fade * Math.sin(2 * Math.PI * tones.get(i) * j / h.rate));
                pcm[2 * j] = (byte) s;
                pcm[2 * j + 1] = (byte) (s >> 8);
            }
            prc.add("SNDW", i, pcm);
        }
        prc.write(out);
        // A word's id is its list position, the same index as its SNDW record.
        return words.toArray(new String[0]);
    }

    public static void packMorphology(File src, File out) throws IOException {
        final Header h = new Header();
        // A form line carries three fields split by vertical bars: the inflected form, its base,
        // and a form name. Forms keep first-seen order, and each maps its bases to their names, so
        // a repeated form and base pair collects several names.
        final Map<String, Map<String, List<String>>> forms = new LinkedHashMap<String, Map<String, List<String>>>();
        for (String line : lines(src)) {
            String[] kv = line.split(" ", 2);
            if (kv[0].equals("form")) {
                String[] p = kv[1].split("\\|");
                forms.computeIfAbsent(p[0].trim(), k -> new LinkedHashMap<String, List<String>>())
                        .computeIfAbsent(p[1].trim(), k -> new ArrayList<String>()).add(p[2].trim());
            } else if (!h.parse(kv[0], kv[1]))
                throw new IOException("unknown line: " + line);
        }
        Prc prc = new Prc(h);
        // MORF record: header, form count, then per form its text, base count, and per base its
        // text, name count and names.
        prc.add("MORF", 0, bytes(data -> {
            h.write(data);
            data.writeInt(forms.size());
            for (Map.Entry<String, Map<String, List<String>>> f : forms.entrySet()) {
                data.writeUTF(f.getKey());
                data.writeShort(f.getValue().size());
                for (Map.Entry<String, List<String>> base : f.getValue().entrySet()) {
                    data.writeUTF(base.getKey());
                    data.writeShort(base.getValue().size());
                    for (String name : base.getValue())
                        data.writeUTF(name);
                }
            }
        }));
        prc.write(out);
    }

    /** Chunks of an article: language byte, style byte, text (see the markup in dictionary.txt). */
    private static byte[] article(String body, List<String> sounds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream chunks = new DataOutputStream(bytes);
        int lang = 0, style = 0, n = 0;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= body.length(); i++) {
            char c = i < body.length() ? body.charAt(i) : 0;
            if (c != '{' && c != '<' && c != 0) {
                text.append(c);
                continue;
            }
            if (text.length() > 0) {
                chunks.writeByte(lang);
                chunks.writeByte(style);
                chunks.writeUTF(text.toString());
                text.setLength(0);
                n++;
            }
            if (c == 0)
                break;
            int end = body.indexOf(c == '{' ? '}' : '>', i);
            String s = body.substring(i, end + 1);
            i = end;
            if (c == '{') {
                lang = s.charAt(1) - '0';
                style = 0;
                for (char f : s.substring(2, s.length() - 1).toCharArray())
                    style |= 1 << "biuls".indexOf(f);
                continue;
            }
            // A sound tag whose word is in the sound list is rewritten to name its id: with sounds
            // [cat, dog], <sound word="dog" …> becomes <sound id="1" …>. Any other word stays as
            // written.
            Matcher m = Pattern.compile("<sound word=\"([^\"]*)\"").matcher(s);
            if (m.find() && sounds.contains(m.group(1)))
                s = "<sound id=\"" + sounds.indexOf(m.group(1)) + "\"" + s.substring(m.end());
            chunks.writeByte(3);
            chunks.writeByte(0);
            chunks.writeUTF(s);
            n++;
        }
        // The chunk count n goes in front as a big-endian two-byte value.
        byte[] b = bytes.toByteArray(), result = new byte[b.length + 2];
        result[0] = (byte) (n >> 8);
        result[1] = (byte) n;
        System.arraycopy(b, 0, result, 2, b.length);
        return result;
    }

    /** A disk of the colour on a transparent square. */
    private static byte[] png(int rgb) throws IOException {
        // The image is 32 by 32 ARGB. Pixels whose centres lie within radius 14 (196 is 14
        // squared) of the middle get the colour at full alpha; the rest stay transparent.
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 32; y++)
                if ((x - 15.5) * (x - 15.5) + (y - 15.5) * (y - 15.5) < 196)
                    img.setRGB(x, y, 0xFF000000 | rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * Blank lines and lines starting with # are dropped; indented lines keep their leading
     * whitespace, which packDictionary needs to spot body lines.
     */
    private static List<String> lines(File src) throws IOException {
        List<String> result = new ArrayList<String>();
        for (String line : Files.readAllLines(src.toPath(), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                result.add(line);
        return result;
    }

    /**
     * The appended NUL gives the sldStr comparisons a terminated string.
     */
    private static char[] chars(String s) {
        return (s + "\0").toCharArray();
    }

    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Runs w against an in-memory stream and returns what it wrote, ready to be one record.
     */
    private static byte[] bytes(Writer w) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        w.write(new DataOutputStream(b));
        return b.toByteArray();
    }

    private static final class Entry {
        final String word;
        final boolean free;
        final StringBuilder body = new StringBuilder();
        /**
         * joined starts true so the first line gets no leading newline; after each line it tells
         * whether the next one continues it.
         */
        boolean joined = true;

        Entry(String word, boolean free) {
            this.word = word;
            this.free = free;
        }

        /** A line ending in a backslash goes on without a line break. */
        void add(String line) {
            // For example, the lines a\ and b give the body ab, while a and b give a, a newline,
            // and b.
            if (!joined)
                body.append('\n');
            joined = line.endsWith("\\");
            body.append(joined ? line.substring(0, line.length() - 1) : line);
        }
    }

    /** The header of a base or direction, written as sldHeader reads it. */
    private static final class Header {
        /**
         * language sets both from and to; directions take from and to from their direction line
         * instead.
         */
        int major, minor, id, rate;
        String from, to;
        final TreeMap<Integer, String> texts = new TreeMap<Integer, String>(), images = new TreeMap<Integer, String>();
        final List<Entry> words = new ArrayList<Entry>(), infos = new ArrayList<Entry>();

        /**
         * Returns false for an unknown key so the caller can reject the line. version takes two
         * numbers; text and image take an integer key and the rest of the value.
         */
        boolean parse(String key, String value) {
            String[] p = value.split(" ", 2);
            switch (key) {
            case "version": major = Integer.parseInt(p[0]); minor = Integer.parseInt(p[1]); return true;
            case "id": id = Integer.parseInt(value); return true;
            case "language": from = to = value; return true;
            case "rate": rate = Integer.parseInt(value); return true;
            case "text": texts.put(Integer.parseInt(p[0]), p[1]); return true;
            case "image": images.put(Integer.parseInt(p[0]), p[1]); return true;
            default: return false;
            }
        }

        /**
         * Only id, the two language codes and the texts are written here; version goes in the VERS
         * record, and packSound writes rate itself.
         */
        void write(DataOutputStream out) throws IOException {
            out.writeInt(id);
            out.writeInt(sldHeader.languageCode(from));
            out.writeInt(sldHeader.languageCode(to));
            out.writeShort(texts.size());
            for (Map.Entry<Integer, String> t : texts.entrySet()) {
                out.writeShort(t.getKey());
                out.writeUTF(t.getValue());
            }
        }
    }

    /** A PRC container: 78-byte header with the record count at 76, 10-byte records, the data. */
    private static final class Prc {
        /**
         * Types keep the order in which they were first added, and indexes within a type stay
         * sorted, which fixes both the table order and the data order. Adding the same type and
         * index again replaces the data.
         */
        final LinkedHashMap<String, TreeMap<Integer, byte[]>> records = new LinkedHashMap<String, TreeMap<Integer, byte[]>>();

        Prc(Header h) {
            // Every file begins with a VERS record holding major and minor as big-endian shorts.
            add("VERS", 0, new byte[] { (byte) (h.major >> 8), (byte) h.major, (byte) (h.minor >> 8), (byte) h.minor });
        }

        void add(String type, int index, byte[] data) {
            records.computeIfAbsent(type, k -> new TreeMap<Integer, byte[]>()).put(index, data);
        }

        void write(File file) throws IOException {
            int count = 0;
            for (TreeMap<Integer, byte[]> r : records.values())
                count += r.size();
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
                // The file name is cut to 31 bytes at the start of the header; the record count
                // goes at bytes 76 and 77, high byte first.
                byte[] head = new byte[78], name = file.getName().getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(name, 0, head, 0, Math.min(name.length, 31));
                head[76] = (byte) (count >> 8);
                head[77] = (byte) count;
                out.write(head);
                // Data begins after the header and one 10-byte table entry per record, each
                // holding four type bytes, a short index and an int offset. With 3 records, the
                // first data starts at 78 + 30 = 108.
                int offset = head.length + 10 * count;
                for (Map.Entry<String, TreeMap<Integer, byte[]>> t : records.entrySet())
                    for (Map.Entry<Integer, byte[]> r : t.getValue().entrySet()) {
                        out.writeBytes(t.getKey());
                        out.writeShort(r.getKey());
                        out.writeInt(offset);
                        offset += r.getValue().length;
                    }
                // Data is written in the same nested order as the table, so every offset computed
                // above points at its record.
                for (TreeMap<Integer, byte[]> t : records.values())
                    for (byte[] data : t.values())
                        out.write(data);
            }
        }
    }
}
