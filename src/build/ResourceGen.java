/*
 * Builds the binary resource files from keyed text sources. main parses the short, int and byte
 * tables, lets images() claim shorts 45 to 570 and write the g files, and lets sounds() put clip
 * offsets and lengths into the int table; it then writes t, p, 0, l and s. Every source goes
 * through read(), which turns lines into key and value pairs, and numbers(), which expands value
 * lists. check() enforces every range, so a bad source stops the build with an exception naming
 * the value. The static in and out paths must be set before any other method runs.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the game's binary resources from the text sources in the data folder:
 * java src/build/ResourceGen.java src/main/data target/classes
 * p palettes, g<n> image groups, s sounds, 0 data resource 0, t tables, l labels. Each source says its format in its
 * first line.
 */
public class ResourceGen {
    /**
     * Group start slots sit at shorts 45 to 63 and image slot numbers at shorts 64 to 570, since
     * IMAGE_IDS is 571 - 64 = 507; SLOTS caps the frame slots all groups may take together.
     */
    static final int SLOTS = 519, GROUP_BASE = 45, LAST_GROUP = 17, IMAGE_BASE = 64, IMAGE_IDS = 571 - IMAGE_BASE;
    /**
     * The key is the shortest run of non-space characters before the first colon, followed by one
     * optional whitespace. A line that starts with whitespace or has no colon does not match, so
     * it is taken as a continuation.
     */
    static final Pattern KEY = Pattern.compile("^(\\S+?):\\s?(.*)$");
    static Path in, out;

    public static void main(String[] args) throws IOException {
        in = Path.of(args[0]);
        out = Path.of(args[1]);
        Files.createDirectories(out);
        int[] shorts = new int[4096];
        // shorts.txt is parsed before images() runs, because images() rejects any nonzero value in
        // the range it owns and then overwrites that range.
        int nShorts = sparse(read("shorts.txt", true), shorts);
        // images() always returns 571, so the short table covers every image slot even when
        // shorts.txt stops earlier.
        nShorts = Math.max(nShorts, images(shorts));
        int[] ints = new int[4096];
        int nInts = sparse(read("ints.txt", true), ints);
        TreeMap<String, String> bytes = new TreeMap<>();
        for (String[] e : read("bytes.txt", true)) bytes.put(e[0], e[1]);
        int[] types = numbers(bytes.get("types")), settings = numbers(bytes.get("settings"));
        // sounds() must run before the int table is written below, because it stores each clip's
        // offset and length into ints.
        byte[] sounds = sounds(types, ints);

        ByteArrayOutputStream tb = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(tb);
        // Layout of t: a count and that many big-endian shorts, a count and that many ints, then,
        // for types and then settings, a count and one byte per value.
        t.writeInt(nShorts);
        for (int i = 0; i < nShorts; i++) t.writeShort(check(shorts[i], Short.MIN_VALUE, Short.MAX_VALUE, "short " + i));
        t.writeInt(nInts);
        for (int i = 0; i < nInts; i++) t.writeInt(ints[i]);
        for (int[] list : new int[][] {types, settings}) {
            t.writeInt(list.length);
            // The range -128..255 accepts signed or unsigned bytes; writeByte keeps only the low 8
            // bits, so 255 and -1 store the same byte.
            for (int v : list) t.writeByte(check(v, -128, 255, "byte"));
        }
        write("t", tb);
        palettes();
        data0();
        labels();
        Files.write(out.resolve("s"), sounds);
        System.out.println("ResourceGen: " + nShorts + " shorts, " + nInts + " ints, " + types.length + " sound types, "
                + settings.length + " settings -> " + out);
    }

    /** The entries of a source: {key, text}; '#' lines are comments, an indented line continues the entry above. */
    static List<String[]> read(String name, boolean stripComments) throws IOException {
        List<String[]> entries = new ArrayList<>();
        for (String line : Files.readAllLines(in.resolve(name))) {
            // A '#' and the rest of the line are cut only at the line start or after whitespace,
            // so 'a#b' survives; a line beginning with '#' is skipped below even when stripping is
            // off.
            if (stripComments) line = line.replaceAll("(^|\\s)#.*$", "");
            if (line.isBlank() || line.startsWith("#")) continue;
            Matcher m = KEY.matcher(line);
            // A non-matching line is appended to the previous value after a single space, so a
            // long list can span lines.
            if (m.matches()) entries.add(new String[] {m.group(1), m.group(2).trim()});
            else if (entries.isEmpty()) throw new IllegalArgumentException(name + ": continuation first: " + line);
            else entries.get(entries.size() - 1)[1] += " " + line.trim();
        }
        return entries;
    }

    /** Numbers separated by spaces; "n*v" is v repeated n times. */
    static int[] numbers(String text) {
        List<Integer> list = new ArrayList<>();
        for (String token : text.trim().split("\\s+")) {
            // Blank text splits to one empty token, which is skipped here, so it yields an empty
            // array.
            if (token.isEmpty()) continue;
            // Example: '3*0x10 2' gives 16, 16, 16, 2. Integer.decode reads a leading 0 as octal,
            // so '010' is 8.
            int star = token.indexOf('*');
            int count = star < 0 ? 1 : Integer.parseInt(token.substring(0, star));
            for (int i = 0; i < count; i++) list.add(Integer.decode(token.substring(star + 1)));
        }
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Fills table from "index: values" entries; returns the table length (one past the last entry written). */
    static int sparse(List<String[]> entries, int[] table) {
        int length = 0;
        for (String[] e : entries) {
            int at = Integer.parseInt(e[0]);
            // Example: '10: 1 2 3' fills table[10..12] and makes the length at least 13. Gaps stay
            // zero, later entries overwrite earlier ones, and an index past 4095 throws.
            for (int v : numbers(e[1])) table[at++] = v;
            length = Math.max(length, at);
        }
        return length;
    }

    /**
     * Returns v unchanged so callers can check and write in one expression; a min equal to max
     * demands an exact value.
     */
    static int check(int v, int min, int max, String what) {
        if (v < min || v > max) throw new IllegalArgumentException(what + " out of range: " + v);
        return v;
    }

    static void write(String name, ByteArrayOutputStream data) throws IOException {
        Files.write(out.resolve(name), data.toByteArray());
    }

    /**
     * The bytes of s: a silent MIDI clip (a header and one track holding only its end) for each entry of type 1, with its
     * offset in int 14+e and its length in int 60+e; other types get no data.
     */
    static byte[] sounds(int[] types, int[] ints) throws IOException {
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(sb);
        for (int e = 0; e < types.length; e++) {
            // The offset is taken before the clip, so entries without data get the current end and
            // a zero length. Example: types 1, 0, 1 give offsets 0, 26, 26 and lengths 26, 0, 26,
            // since each clip is a 14-byte header plus an 8-byte track header and 4 event bytes.
            ints[14 + e] = s.size();
            if (types[e] == 1) {
                s.writeBytes("MThd");
                s.writeInt(6);
                s.writeShort(0);                                   // format 0
                s.writeShort(1);                                   // one track
                s.writeShort(96);                                  // ticks per quarter note
                s.writeBytes("MTrk");
                s.writeInt(4);
                s.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});     // end of track
            }
            ints[60 + e] = s.size() - ints[14 + e];
        }
        return sb.toByteArray();
    }

    /** Writes g<n> and the short-table slot entries; returns the short-table length they need. */
    static int images(int[] shorts) throws IOException {
        TreeMap<Integer, List<String[]>> groups = new TreeMap<>();
        List<String[]> group = null;
        for (String[] e : read("images.txt", true)) {
            // Frame lines join the most recently named group; the TreeMap keeps groups in number
            // order for the slot layout below.
            if (e[0].startsWith("g")) group = groups.computeIfAbsent(Integer.parseInt(e[0].substring(1)), k -> new ArrayList<>());  // a repeated "gN:" continues group N
            else group.add(e);
        }
        for (int i = GROUP_BASE; i < IMAGE_BASE + IMAGE_IDS; i++) check(shorts[i], 0, 0, "short " + i + " (from images.txt)");
        // Pixel colours are checked against the colour count of the first entry in palettes.txt.
        int colours = read("palettes.txt", true).get(0)[1].split("\\s+").length;
        check(groups.firstKey(), 0, LAST_GROUP, "image group");
        check(groups.lastKey(), 0, LAST_GROUP, "image group");
        int slot = 0;
        for (int n = 0; n <= LAST_GROUP + 1; n++) {  // group n fills slots shorts[45+n] .. shorts[46+n]-1
            // This start is stored even for an absent group, so that group gets the next group's
            // start and a size of zero. At n = 18 it stores the total slot count as the end of
            // group 17.
            shorts[GROUP_BASE + n] = slot;
            if (!groups.containsKey(n)) continue;
            ByteArrayOutputStream gb = new ByteArrayOutputStream();
            DataOutputStream g = new DataOutputStream(gb);
            for (String[] frame : groups.get(n)) {
                int id = check(Integer.parseInt(frame[0]), 0, IMAGE_IDS - 1, "image id");
                int[] v = numbers(frame[1]);
                // The values are width, height, fill colour, then one transform code per variant;
                // e.g. '8 8 2 1 3' is an 8x8 frame of colour 2 with two variants.
                int w = v[0], h = v[1], variants = v.length - 3;
                // The decoder's 65788-byte buffer holds the raw pixels at its end and the PNG it builds at its start.
                check((2 * w + 1) * h + ((w + 1) * h / 4087 + 1) * 17 + 1000, 1, 65787, "frame " + id + " size");
                // For the size check above, w = h = 100 gives 201*100 + (10100/4087 + 1)*17 + 1000
                // = 20100 + 51 + 1000 = 21151, within the limit.
                shorts[IMAGE_BASE + id] = slot;
                g.writeShort(w);
                g.writeShort(h);
                g.writeByte(0);                                    // palette 0
                byte[] pixels = new byte[w * h];
                Arrays.fill(pixels, (byte) check(v[2], 1, colours, "colour"));
                g.write(pixels);
                g.writeByte(check(variants, 0, 14, "variant count"));
                for (int k = 3; k < v.length; k++) g.writeByte(check(v[k], 1, 7, "transform"));
                // A frame takes one slot plus one per variant, and the count runs on across
                // groups; e.g. frames with 0 and 2 variants take slots 0 and 1..3.
                slot += 1 + variants;
            }
            write("g" + n, gb);
        }
        check(slot, 0, SLOTS, "frame slots");
        return IMAGE_BASE + IMAGE_IDS;
    }

    static void palettes() throws IOException {
        List<String[]> entries = read("palettes.txt", true);
        ByteArrayOutputStream pb = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(pb);
        // The file holds the palette count, then for each palette a byte of its colour count plus
        // one and one RGB565 short per colour.
        p.writeByte(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            String[] e = entries.get(i);
            // Palette keys must run 0, 1, 2 and so on in file order.
            check(Integer.parseInt(e[0]), i, i, "palette number");
            String[] colours = e[1].split("\\s+");
            p.writeByte(check(colours.length + 1, 2, 255, "palette size"));
            for (String c : colours) {
                int rgb = Integer.parseInt(c, 16);
                // Keeps the top 5, 6 and 5 bits of red, green and blue; e.g. FF8040 becomes 0xF800
                // | 0x400 | 0x08 = 0xFC08.
                p.writeShort((rgb >> 8 & 0xF800) | (rgb >> 5 & 0x7E0) | (rgb >> 3 & 0x1F));  // RGB565
            }
        }
        write("p", pb);
    }

    static void data0() throws IOException {
        // Offsets past 65535 throw. The file is cut to the furthest byte written, gaps stay zero
        // and overlaps take the later entry.
        byte[] data = new byte[1 << 16];
        int length = 0;
        for (String[] e : read("data0.txt", true)) {
            int at = Integer.parseInt(e[0]);
            String text = e[1];
            // A quoted value stores each char's low byte, up to the last quote.
            if (text.startsWith("\"")) {
                for (char c : text.substring(1, text.lastIndexOf('"')).toCharArray()) data[at++] = (byte) c;
            } else if (text.startsWith("b ")) {
                for (int v : numbers(text.substring(2))) data[at++] = (byte) check(v, -128, 255, "byte");
            } else {
                // Any other value is a list of ints written big-endian; e.g. '4: 258' puts 0, 0,
                // 1, 2 at offsets 4..7.
                for (int v : numbers(text)) for (int s = 24; s >= 0; s -= 8) data[at++] = (byte) (v >> s);
            }
            length = Math.max(length, at);
        }
        Files.write(out.resolve("0"), Arrays.copyOf(data, length));
    }

    static void labels() throws IOException {
        String[] labels = new String[138];
        // Comments are not stripped here, so a '#' inside label text stays.
        for (String[] e : read("labels.txt", false)) {
            StringBuilder s = new StringBuilder();
            String t = e[1];
            for (int i = 0; i < t.length(); i++) {
                char c = t.charAt(i);
                // A backslash before n gives a newline, before u plus four hex digits gives that
                // char, and before any other char keeps that char.
                if (c == '\\' && t.charAt(i + 1) == 'n') { s.append('\n'); i++; }
                else if (c == '\\' && t.charAt(i + 1) == 'u') { s.append((char) Integer.parseInt(t.substring(i + 2, i + 6), 16)); i += 5; }
                else if (c == '\\') s.append(t.charAt(++i));
                else s.append(c);
            }
            labels[Integer.parseInt(e[0])] = s.toString();
        }
        ByteArrayOutputStream lb = new ByteArrayOutputStream();
        DataOutputStream l = new DataOutputStream(lb);
        l.writeInt(labels.length);
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == null) throw new IllegalArgumentException("label " + i + " missing");
            // writeUTF stores a two-byte length and then modified UTF-8, so a label may encode to
            // at most 65535 bytes.
            l.writeUTF(labels[i]);
        }
        write("l", lb);
    }
}
