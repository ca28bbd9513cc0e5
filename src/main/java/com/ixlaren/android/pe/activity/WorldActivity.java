/*
 * Drives the world map screen: touch events pan the WorldView, and each pan recomputes the center
 * tile. When the center crosses into another 10-tile block, updateTiles sends a "QM" request for
 * the newly adjacent blocks of the 3x3 neighbourhood and removes sprites from blocks that dropped
 * out. Each map request carries a 16-byte digest, computed by the class's own block hash (reset,
 * digestUpdate, digestInto) over the JSON point list, a coarse timestamp and the session token.
 * The hash state lives in instance fields, so buffer must be allocated before reset runs, which
 * onCreate does first. Results from MapInfoActivity arrive in onActivityResult and may open a city
 * or recenter the map.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.BitmapCache;
import com.ixlaren.android.pe.data.GridPoint;
import com.ixlaren.android.pe.data.JsonMapperHolder;
import com.ixlaren.android.pe.data.MapLayer;
import com.ixlaren.android.pe.data.MapLoader;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Main map view.
 */
public class WorldActivity extends MyActivity {

    /** Currently selected world. */
    private int lastWorld = 0;

    /** The world map view. */
    private WorldView worldView;

    /** Our server connection. */
    private ServerConnection server;

    /** Player's settings. */
    private final PlayerState settings = PlayerState.getInstance();

    /** Controller for the panels shown over the map. */
    private MainMenuController menuController;

    /**
     * onResume sets this counter to 0 and isFirstEntry increments it, so only the first accepted
     * tap after a resume opens the map info screen.
     */
    private int resumeCount = 0;

    /**
     * Sixteen 32-bit words of the current hash block. wordCount tracks how many are filled, and
     * transformBlock runs once it reaches 16, then zeroes the array.
     */
    private int[] words = new int[16];
    /**
     * Collects the bytes of the word being built. onCreate creates it with length 4, so bufferPos
     * cycles 0..3 and each full buffer becomes one word.
     */
    private byte[] buffer;
    private int bufferPos;
    /**
     * Total bytes hashed since reset. finishDigest turns it into a bit count for the length field.
     */
    private long byteCount;
    /**
     * Chaining values. reset loads fixed starting constants, every transformBlock replaces them,
     * and digestInto writes them out as the 16-byte result.
     */
    private int stateA, stateB, stateC, stateD;
    private int wordCount;

    /**
     * Bitwise parity of the three inputs. It is used by the left line's first round and the right
     * line's last round.
     */
    private int xorThree(final int a, final int b, final int c) {
        return a ^ b ^ c;
    }

    /**
     * One step of the left line's first 16 steps. It adds the parity mix and the message word to
     * ra with no added constant, then rotates by shift.
     */
    private int leftRound1(final int ra, final int a, final int b, final int c,
                          final int word, final int shift) {
        return rotateLeft(ra + xorThree(a, b, c) + word, shift);
    }

    /**
     * Picks the tile under the view's midpoint and compares its 10-tile block with the block of
     * the last saved center. Moving from tile (129, 45) to (131, 45) changes block x from 12 to
     * 13, so updateTiles runs. Moving to (125, 45) stays in block 12 and sends nothing unless
     * force is set. When pickTile finds no tile, it returns null and leaves the saved center
     * untouched.
     */
    private GridPoint refreshCenterTile(final boolean force) {
        final GridPoint newBlock = new GridPoint();
        final GridPoint oldBlock = new GridPoint();
        GridPoint point = worldView.pickTile(worldView.viewWidth / 2, worldView.viewHeight / 2, null);
        if (point != null) {
            newBlock.x = point.x / 10;
            newBlock.y = point.y / 10;
            oldBlock.x = settings.lastCenterX / 10;
            oldBlock.y = settings.lastCenterY / 10;
            if (force || newBlock.x != oldBlock.x || newBlock.y != oldBlock.y) {
                updateTiles(newBlock.x, newBlock.y, oldBlock.x, oldBlock.y, force);
            }
            // The new center is saved after updateTiles, so the next call compares against this
            // tile's block.
            settings.lastCenterX = point.x;
            settings.lastCenterY = point.y;
        }
        return point;
    }

    /**
     * Treats the touch as a tap only when the lift point is within 10 pixels of dragOrigin on both
     * axes. onTouchEvent moves the origin to -1000 once a drag passes 10 pixels, so a drag fails
     * this test. pickTile fills bundle with the tile's details, which go to MapInfoActivity
     * together with this activity's own intent extras. isFirstEntry comes last in the && chain, so
     * the counter only advances when the other checks pass.
     */
    private void openMapInfoAt(final int p, final int q) {
        final Bundle bundle = new Bundle();
        final boolean nearX = Math.abs(p - worldView.dragOriginX) < 10;
        final boolean nearY = Math.abs(q - worldView.dragOriginY) < 10;
        if (nearX && nearY && worldView.pickTile(p, q, bundle) != null && isFirstEntry()) {
            final Intent intent = new Intent(this, MapInfoActivity.class);
            intent.putExtras(getIntent());
            intent.putExtras(bundle);
            // onActivityResult reads the outcome by resultCode.
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Writes the lowest byte first: 0x12345678 becomes 78 56 34 12 at out[offset..offset+3].
     */
    private void writeIntLE(final int value, final byte[] out, final int offset) {
        out[offset] = (byte) value;
        out[offset + 1] = (byte) (value >>> 8);
        out[offset + 2] = (byte) (value >>> 16);
        out[offset + 3] = (byte) (value >>> 24);
    }

    /**
     * Uses >>> so zeros fill from the left and the bits shifted out at the top reappear at the
     * bottom. The shifts used here are 5 to 15.
     */
    private int rotateLeft(final int x, final int n) {
        return (x << n) | (x >>> (32 - n));
    }

    /**
     * Takes each bit from y where x has a 1 and from z where x has a 0. For example, x=1100,
     * y=1010, z=0110 gives 1000 | 0010 = 1010.
     */
    private int selectBits(final int x, final int y, final int z) {
        return (x & y) | (~x & z);
    }

    /**
     * Step for the left line's second 16 steps.
     */
    private int leftRound2(final int ra, final int a, final int b, final int c,
                          final int word, final int shift) {
        // Same step shape as leftRound1, with the bit-select mix and an added constant.
        return rotateLeft(ra + selectBits(a, b, c) + word + 0x5A827999, shift);
    }

    /**
     * Step for the left line's third 16 steps.
     */
    private int leftRound3(final int ra, final int a, final int b, final int c,
                          final int word, final int shift) {
        return rotateLeft(ra + invertMix(a, b, c) + word + 0x6ED9EBA1, shift);
    }

    /**
     * Step for the left line's last 16 steps, with a fixed added constant.
     */
    private int leftRound4(final int ra, final int a, final int b, final int c,
                          final int word, final int shift) {
        return rotateLeft(
                ra + selectBitsByZ(a, b, c) + word + 0x8F1BBCDC, shift);
    }

    /**
     * Mix used by the third left round and the second right round.
     */
    private int invertMix(final int x, final int y, final int z) {
        return (x | ~y) ^ z;
    }

    /**
     * The right line's last 16 steps use the parity mix with no constant, mirroring the left
     * line's first round.
     */
    private int rightRound4(final int ra, final int a, final int b, final int c,
                          final int word, final int shift) {
        return rotateLeft(ra + xorThree(a, b, c) + word, shift);
    }

    /**
     * Takes each bit from x where z has a 1 and from y where z has a 0.
     */
    private int selectBitsByZ(final int x, final int y, final int z) {
        return (x & z) | (y & ~z);
    }

    /**
     * Each right-line round pairs its own constant with the mixes in the reverse order of the left
     * line.
     */
    private int rightRound3(final int ra, final int a, final int b, final int c,
                          final int word, final int shift) {
        return rotateLeft(ra + selectBits(a, b, c) + word + 0x6D703EF3,
                shift);
    }

    private int rightRound2(final int ra, final int a, final int b, final int c,
                          final int word, final int shift) {
        return rotateLeft(ra + invertMix(a, b, c) + word + 0x5C4DD124,
                shift);
    }

    /**
     * The right line's first 16 steps use the z-selected mix, which the left line uses last.
     */
    private int rightRound1(final int ra, final int a, final int b, final int c,
                          final int word, final int shift) {
        return rotateLeft(
                ra + selectBitsByZ(a, b, c) + word + 0x50A28BE6, shift);
    }

    /**
     * On API level 16 only, the window is forced out of fullscreen and the bar_empty view is
     * shown. Every other level goes fullscreen. findViewById needs the layout, so this must follow
     * setContentView.
     */
    private void applyWindowFlags() {
        if (Build.VERSION.SDK_INT == 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            findViewById(R.id.bar_empty).setVisibility(View.VISIBLE);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Returns true only on the first call since the last resume.
     *
     * @return true on the first call since the last resume
     */
    private boolean isFirstEntry() {
        // Only openMapInfoAt calls this, so once a tap opens the info screen, further taps get
        // false until onResume sets the counter back to 0.
        resumeCount += 1;
        return resumeCount == 1;
    }

    /**
     * Sends the world info request to the server.
     */
    public void requestWorldInfo() {
        // The world info request carries only the "QW" operation.
        final Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("OP", "QW");
        server.send(paramMap);
    }

    /**
     * Stores the byte. When the 4-byte buffer fills, processWord turns it into one word and the
     * position restarts at 0. Padding bytes are counted too, but finishDigest captures the length
     * before adding them.
     */
    public void appendByte(final byte b) {
        buffer[bufferPos++] = b;
        if (bufferPos == buffer.length) {
            processWord(buffer, 0);
            bufferPos = 0;
        }
        byteCount++;
    }

    /**
     * Requests the blocks around the new center block that are not around the previous one,
     * and drops the blocks around the previous center that are not around the new one.
     * @param worldX first coordinate of the new center block
     * @param worldY second coordinate of the new center block
     * @param x first coordinate of the previous center block
     * @param y second coordinate of the previous center block
     * @param force request every block around the new center
     */
    public void updateTiles(final int worldX, final int worldY, final int x, final int y, final boolean force) {
        // For each of the nine blocks around (worldX, worldY), the inner loops check whether it
        // also lies among the nine around (x, y). The break leaves only the p2 loop, but the flag
        // stays false. Moving from block (12,4) to (13,4) pushes only column 14, rows 3..5, and
        // the second pass purges column 11, rows 3..5.
        final Map<String, Object> paramMap = new HashMap<String, Object>();
        final List<Object> points = new ArrayList<Object>();
        paramMap.put("OP", "QM");
        for (int q = -1; q <= 1; q++) {
            for (int p = -1; p <= 1; p++) {
                final int blockX = worldX + p;
                final int blockY = worldY + q;
                boolean push = true;
                if (!force) {
                    for (int q2 = -1; q2 <= 1; q2++) {
                        for (int p2 = -1; p2 <= 1; p2++) {
                            if (blockX == x + p2 && blockY == y + q2) {
                                push = false;
                                break;
                            }
                        }
                    }
                }
                // Negative block coordinates are skipped, so a center block at 0 requests fewer
                // than nine blocks.
                if (push && blockX >= 0 && blockY >= 0) {
                    final Map<String, Object> point = new HashMap<String, Object>();
                    // Block rows are split into worlds of 300 rows: rows 0..299 are world 1,
                    // 300..599 are world 0 with 300 subtracted, and 600 and up are world 2 with
                    // 600 subtracted. For example, blockY 450 is sent as W=0, Y=150, while X is
                    // sent unchanged.
                    int world = 1;
                    int rowInWorld = blockY;
                    if (blockY < 300) {
                        world = 1;
                    } else if (blockY < 600) {
                        world = 0;
                        rowInWorld -= 300;
                    } else {
                        world = 2;
                        rowInWorld -= 600;
                    }
                    point.put("W", world);
                    point.put("X", blockX);
                    point.put("Y", rowInWorld);
                    points.add(point);
                }
            }
        }
        // Drop the blocks that are no longer around the center.
        final MapLayer layer = worldView.tileMap;
        // force has no effect here. Under force with an unchanged block, both centers are equal
        // and nothing is purged.
        for (int q = -1; q <= 1; q++) {
            for (int p = -1; p <= 1; p++) {
                final int blockX = x + p;
                final int blockY = y + q;
                boolean purge = true;
                for (int q2 = -1; q2 <= 1; q2++) {
                    for (int p2 = -1; p2 <= 1; p2++) {
                        if (blockX == worldX + p2 && blockY == worldY + q2) {
                            purge = false;
                            break;
                        }
                    }
                }
                if (purge && blockX >= 0 && blockY >= 0) {
                    // Remove all sprites in this region.
                    final int screenX = blockX * 10;
                    final int screenY = blockY * 10;
                    layer.removeSpritesInRect(screenX, screenY, screenX + 10, screenY + 10);
                }
            }
        }
        // Nothing is sent when every neighbouring block was already covered.
        if (points.size() > 0) {
            paramMap.put("PT", points);
            paramMap.put("L", settings.enabledLevels);
            paramMap.put("T", settings.enabledTypes);
            paramMap.put("SO", settings.showOwner);
            try {
                final Date now = new Date();
                // Clears any hash state left from earlier input. digestInto also resets after
                // producing its result.
                this.reset();
                // The hashed text is the JSON point list, then the current milliseconds shifted
                // right by 4 (units of 16 ms), then the session token.
                final String tag = JsonMapperHolder.getMapper().writeValueAsString(points) + (now.getTime() >> 4) + settings.sessionToken;
                digestUpdate(tag.getBytes("UTF-8"), 0, tag.length());
                final byte[] digest = new byte[this.getDigestLength()];
                digestInto(digest, 0);
                // Each of the 16 digest bytes is Base64-encoded, and ISO-8859-1 maps every encoded
                // byte to one character.
                paramMap.put("DI", new String(org.apache.commons.codec.binary.Base64.encodeBase64(digest), "ISO-8859-1"));
                // The current milliseconds times 1024, plus a random 0..999, which fits in the low
                // 10 bits.
                paramMap.put("DK", (now.getTime() << 10) + new Random().nextInt(1000));
            } catch (IOException e) {
            }
            server.send(paramMap);
        }
    }

    /**
     * Asks the server for one city with the "QC" operation.
     */
    public void sendCityQuery(final long id) {
        final Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("OP", "QC");
        paramMap.put("CID", id);
        server.send(paramMap);
    }

    /**
     * Builds the next word little-endian from in[inOff..inOff+3]. After 16 words (64 bytes), it
     * runs transformBlock.
     */
    protected void processWord(final byte[] in, final int inOff) {
        words[wordCount++] = (in[inOff] & 0xff) | ((in[inOff + 1] & 0xff) << 8)
                | ((in[inOff + 2] & 0xff) << 16)
                | ((in[inOff + 3] & 0xff) << 24);
        if (wordCount == 16) transformBlock();
    }

    /**
     * Works in three phases. It first finishes any partial word byte by byte, then feeds whole
     * 4-byte words straight from in while more than 4 bytes remain, then buffers the rest through
     * appendByte. For 10 bytes at bufferPos 0, the middle loop takes two words and the last 2
     * bytes wait in buffer.
     */
    public void digestUpdate(final byte in[], int inOff, int len) {
        while ((bufferPos != 0) && (len > 0)) {
            appendByte(in[inOff]);
            inOff++;
            len--;
        }
        while (len > buffer.length) {
            processWord(in, inOff);
            inOff += buffer.length;
            len -= buffer.length;
            byteCount += buffer.length;
        }
        while (len > 0) {
            appendByte(in[inOff]);
            inOff++;
            len--;
        }
    }

    public int getDigestLength() {
        // Four 32-bit state words give 16 bytes.
        return 16;
    }

    /**
     * finishDigest pads the input and runs the last block. The four state words are then written
     * little-endian to out[outOff..outOff+15], and reset readies the object for the next message.
     * Returns the byte count written.
     */
    public int digestInto(final byte[] out, final int outOff) {
        finishDigest();
        writeIntLE(this.stateA, out, outOff);
        writeIntLE(this.stateB, out, outOff + 4);
        writeIntLE(this.stateC, out, outOff + 8);
        writeIntLE(this.stateD, out, outOff + 12);
        this.reset();
        return 16;
    }

    /**
     * Words 14 and 15 hold the 64-bit bit count, low half first. With more than 14 words filled
     * there is no room, so the current block is processed first, zeroing words, and the length
     * goes into an otherwise empty block.
     */
    protected void appendLength(final long len) {
        if (wordCount > 14) {
            transformBlock();
        }
        words[14] = (int) ((len) & 0xffffffff);
        words[15] = (int) (len >>> 32);
    }

    /**
     * Zeroes buffer and words, clears the counters and loads the four fixed starting values.
     * buffer must already exist, which is why onCreate allocates it before calling this.
     */
    public void reset() {
        this.byteCount = 0;
        this.bufferPos = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        this.stateA = 0x67452301;
        this.stateB = 0xefcdab89;
        this.stateC = 0x98badcfe;
        this.stateD = 0x10325476;
        this.wordCount = 0;
        for (int i = 0; i != words.length; i++) {
            words[i] = 0;
        }
    }

    /**
     * Runs the 16 words through two independent lines of 64 steps, both starting from the saved
     * state. Each step updates one variable and the roles rotate every step. Each line reads the
     * words in its own order with its own shifts.
     */
    protected void transformBlock() {
        final int a = stateA;
        final int b = stateB;
        final int c = stateC;
        final int d = stateD;
        // Left line.
        int al = a, bl = b, cl = c, dl = d;
        al = leftRound1(al, bl, cl, dl, words[0], 11);
        dl = leftRound1(dl, al, bl, cl, words[1], 14);
        cl = leftRound1(cl, dl, al, bl, words[2], 15);
        bl = leftRound1(bl, cl, dl, al, words[3], 12);
        al = leftRound1(al, bl, cl, dl, words[4], 5);
        dl = leftRound1(dl, al, bl, cl, words[5], 8);
        cl = leftRound1(cl, dl, al, bl, words[6], 7);
        bl = leftRound1(bl, cl, dl, al, words[7], 9);
        al = leftRound1(al, bl, cl, dl, words[8], 11);
        dl = leftRound1(dl, al, bl, cl, words[9], 13);
        cl = leftRound1(cl, dl, al, bl, words[10], 14);
        bl = leftRound1(bl, cl, dl, al, words[11], 15);
        al = leftRound1(al, bl, cl, dl, words[12], 6);
        dl = leftRound1(dl, al, bl, cl, words[13], 7);
        cl = leftRound1(cl, dl, al, bl, words[14], 9);
        bl = leftRound1(bl, cl, dl, al, words[15], 8);
        al = leftRound2(al, bl, cl, dl, words[7], 7);
        dl = leftRound2(dl, al, bl, cl, words[4], 6);
        cl = leftRound2(cl, dl, al, bl, words[13], 8);
        bl = leftRound2(bl, cl, dl, al, words[1], 13);
        al = leftRound2(al, bl, cl, dl, words[10], 11);
        dl = leftRound2(dl, al, bl, cl, words[6], 9);
        cl = leftRound2(cl, dl, al, bl, words[15], 7);
        bl = leftRound2(bl, cl, dl, al, words[3], 15);
        al = leftRound2(al, bl, cl, dl, words[12], 7);
        dl = leftRound2(dl, al, bl, cl, words[0], 12);
        cl = leftRound2(cl, dl, al, bl, words[9], 15);
        bl = leftRound2(bl, cl, dl, al, words[5], 9);
        al = leftRound2(al, bl, cl, dl, words[2], 11);
        dl = leftRound2(dl, al, bl, cl, words[14], 7);
        cl = leftRound2(cl, dl, al, bl, words[11], 13);
        bl = leftRound2(bl, cl, dl, al, words[8], 12);
        al = leftRound3(al, bl, cl, dl, words[3], 11);
        dl = leftRound3(dl, al, bl, cl, words[10], 13);
        cl = leftRound3(cl, dl, al, bl, words[14], 6);
        bl = leftRound3(bl, cl, dl, al, words[4], 7);
        al = leftRound3(al, bl, cl, dl, words[9], 14);
        dl = leftRound3(dl, al, bl, cl, words[15], 9);
        cl = leftRound3(cl, dl, al, bl, words[8], 13);
        bl = leftRound3(bl, cl, dl, al, words[1], 15);
        al = leftRound3(al, bl, cl, dl, words[2], 14);
        dl = leftRound3(dl, al, bl, cl, words[7], 8);
        cl = leftRound3(cl, dl, al, bl, words[0], 13);
        bl = leftRound3(bl, cl, dl, al, words[6], 6);
        al = leftRound3(al, bl, cl, dl, words[13], 5);
        dl = leftRound3(dl, al, bl, cl, words[11], 12);
        cl = leftRound3(cl, dl, al, bl, words[5], 7);
        bl = leftRound3(bl, cl, dl, al, words[12], 5);
        al = leftRound4(al, bl, cl, dl, words[1], 11);
        dl = leftRound4(dl, al, bl, cl, words[9], 12);
        cl = leftRound4(cl, dl, al, bl, words[11], 14);
        bl = leftRound4(bl, cl, dl, al, words[10], 15);
        al = leftRound4(al, bl, cl, dl, words[0], 14);
        dl = leftRound4(dl, al, bl, cl, words[8], 15);
        cl = leftRound4(cl, dl, al, bl, words[12], 9);
        bl = leftRound4(bl, cl, dl, al, words[4], 8);
        al = leftRound4(al, bl, cl, dl, words[13], 9);
        dl = leftRound4(dl, al, bl, cl, words[3], 14);
        cl = leftRound4(cl, dl, al, bl, words[7], 5);
        bl = leftRound4(bl, cl, dl, al, words[15], 6);
        al = leftRound4(al, bl, cl, dl, words[14], 8);
        dl = leftRound4(dl, al, bl, cl, words[5], 6);
        cl = leftRound4(cl, dl, al, bl, words[6], 5);
        bl = leftRound4(bl, cl, dl, al, words[2], 12);
        // Right line, starting again from the saved state.
        int ar = a, br = b, cr = c, dr = d;
        ar = rightRound1(ar, br, cr, dr, words[5], 8);
        dr = rightRound1(dr, ar, br, cr, words[14], 9);
        cr = rightRound1(cr, dr, ar, br, words[7], 9);
        br = rightRound1(br, cr, dr, ar, words[0], 11);
        ar = rightRound1(ar, br, cr, dr, words[9], 13);
        dr = rightRound1(dr, ar, br, cr, words[2], 15);
        cr = rightRound1(cr, dr, ar, br, words[11], 15);
        br = rightRound1(br, cr, dr, ar, words[4], 5);
        ar = rightRound1(ar, br, cr, dr, words[13], 7);
        dr = rightRound1(dr, ar, br, cr, words[6], 7);
        cr = rightRound1(cr, dr, ar, br, words[15], 8);
        br = rightRound1(br, cr, dr, ar, words[8], 11);
        ar = rightRound1(ar, br, cr, dr, words[1], 14);
        dr = rightRound1(dr, ar, br, cr, words[10], 14);
        cr = rightRound1(cr, dr, ar, br, words[3], 12);
        br = rightRound1(br, cr, dr, ar, words[12], 6);
        ar = rightRound2(ar, br, cr, dr, words[6], 9);
        dr = rightRound2(dr, ar, br, cr, words[11], 13);
        cr = rightRound2(cr, dr, ar, br, words[3], 15);
        br = rightRound2(br, cr, dr, ar, words[7], 7);
        ar = rightRound2(ar, br, cr, dr, words[0], 12);
        dr = rightRound2(dr, ar, br, cr, words[13], 8);
        cr = rightRound2(cr, dr, ar, br, words[5], 9);
        br = rightRound2(br, cr, dr, ar, words[10], 11);
        ar = rightRound2(ar, br, cr, dr, words[14], 7);
        dr = rightRound2(dr, ar, br, cr, words[15], 7);
        cr = rightRound2(cr, dr, ar, br, words[8], 12);
        br = rightRound2(br, cr, dr, ar, words[12], 7);
        ar = rightRound2(ar, br, cr, dr, words[4], 6);
        dr = rightRound2(dr, ar, br, cr, words[9], 15);
        cr = rightRound2(cr, dr, ar, br, words[1], 13);
        br = rightRound2(br, cr, dr, ar, words[2], 11);
        ar = rightRound3(ar, br, cr, dr, words[15], 9);
        dr = rightRound3(dr, ar, br, cr, words[5], 7);
        cr = rightRound3(cr, dr, ar, br, words[1], 15);
        br = rightRound3(br, cr, dr, ar, words[3], 11);
        ar = rightRound3(ar, br, cr, dr, words[7], 8);
        dr = rightRound3(dr, ar, br, cr, words[14], 6);
        cr = rightRound3(cr, dr, ar, br, words[6], 6);
        br = rightRound3(br, cr, dr, ar, words[9], 14);
        ar = rightRound3(ar, br, cr, dr, words[11], 12);
        dr = rightRound3(dr, ar, br, cr, words[8], 13);
        cr = rightRound3(cr, dr, ar, br, words[12], 5);
        br = rightRound3(br, cr, dr, ar, words[2], 14);
        ar = rightRound3(ar, br, cr, dr, words[10], 13);
        dr = rightRound3(dr, ar, br, cr, words[0], 13);
        cr = rightRound3(cr, dr, ar, br, words[4], 7);
        br = rightRound3(br, cr, dr, ar, words[13], 5);
        ar = rightRound4(ar, br, cr, dr, words[8], 15);
        dr = rightRound4(dr, ar, br, cr, words[6], 5);
        cr = rightRound4(cr, dr, ar, br, words[4], 8);
        br = rightRound4(br, cr, dr, ar, words[1], 11);
        ar = rightRound4(ar, br, cr, dr, words[3], 14);
        dr = rightRound4(dr, ar, br, cr, words[11], 14);
        cr = rightRound4(cr, dr, ar, br, words[15], 6);
        br = rightRound4(br, cr, dr, ar, words[0], 14);
        ar = rightRound4(ar, br, cr, dr, words[5], 6);
        dr = rightRound4(dr, ar, br, cr, words[12], 9);
        cr = rightRound4(cr, dr, ar, br, words[2], 12);
        br = rightRound4(br, cr, dr, ar, words[13], 9);
        ar = rightRound4(ar, br, cr, dr, words[9], 12);
        dr = rightRound4(dr, ar, br, cr, words[7], 5);
        cr = rightRound4(cr, dr, ar, br, words[10], 15);
        br = rightRound4(br, cr, dr, ar, words[14], 8);
        // Each new state word sums one old state word, one left-line value and one right-line
        // value, in positions shifted by one: new A = old B + left C + right D.
        stateA = b + cl + dr;
        stateB = c + dl + ar;
        stateC = d + al + br;
        stateD = a + bl + cr;
        // Empties the block so the next word starts at index 0.
        wordCount = 0;
        for (int i = 0; i != words.length; i++) {
            words[i] = 0;
        }
    }

    public void finishDigest() {
        // The bit length is taken before padding: 5 bytes give 40. Then 0x80 is added and zeros
        // follow until the word completes. With 5 bytes, this leaves two words filled, so the
        // length fits into words 14 and 15 of the same block.
        final long bitLength = (byteCount << 3);
        appendByte((byte) 128); // padding marker
        while (bufferPos != 0) {
            appendByte((byte) 0);
        }
        appendLength(bitLength);
        transformBlock();
    }

    /**
     * resultCode 2 records the returned ID as the current city and queries it. Then ACT 2 opens
     * CityActivity and ACT 3 recenters on the returned X/Y. resultCode 3 queries the city only for
     * ACT 2 and always recenters. Other codes are ignored. Recentering ends with
     * refreshCenterTile(true), so all nine blocks around the new center are requested.
     */
    @Override
    protected void onActivityResult(
			final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == 2) {
			final long id = data.getLongExtra("ID", 0L);
			settings.currentCityId = id;
			sendCityQuery(id);
			if (data.getIntExtra("ACT", 0) == 2) {
				startActivity(new Intent(this, CityActivity.class));
			} else if (data.getIntExtra("ACT", 0) == 3) {
				// Center the map on the returned tile.
				worldView.centerOnTile(data.getIntExtra("X", -1), data.getIntExtra("Y", -1));
				worldView.saveViewState();
				worldView.wakeRenderThread();
				refreshCenterTile(true);
			}
		} else if (resultCode == 3) {
			if (data.getIntExtra("ACT", 0) == 2) {
				sendCityQuery(data.getLongExtra("ID", 0L));
			}
			// Center the map on the returned tile.
			worldView.centerOnTile(data.getIntExtra("X", -1), data.getIntExtra("Y", -1));
			worldView.saveViewState();
			worldView.wakeRenderThread();
			refreshCenterTile(true);
		}
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The hash buffer must exist before reset zeroes it. This happens before super.onCreate.
        this.buffer = new byte[4];
        this.bufferPos = 0;
        this.reset();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.world);
        applyWindowFlags();

        // If settings are not active, the process is exited and return skips all setup, so server
        // and worldView are never created.
        if (!settings.active) {
            // Settings are not ready: close the app.
            finish();
            System.exit(0);
            return;
        }
        server = new ServerConnection(this);
        server.bind();
        // Setup map view.
        worldView = (WorldView) findViewById(R.id.world);
        menuController = new MainMenuController(this, true, worldView);
        menuController.bindClickListeners();
        // Get the world and position out of the intent that launched us.
        final Intent intent = getIntent();
        // -1 marks a missing WORLD extra.
        lastWorld = intent.getIntExtra("WORLD", -1);
        if (lastWorld == -1) {
            // Without a WORLD extra, the world comes from settings.ownWorld.
            lastWorld = settings.ownWorld;
        }
        // The view is set up and centered on the intent's X/Y (default -1) before the requests, so
        // refreshCenterTile can pick a tile at the new center.
        worldView.setupWorld(this);
        worldView.centerOnTile(intent.getIntExtra("X", -1), intent.getIntExtra("Y", -1));
        worldView.saveViewState();
        // Make requests
        requestWorldInfo();
        refreshCenterTile(true);
    }

    @Override
    protected void onDestroy() {
        server.unbind();
        // Clears the main layer's sprites while holding the lock on its sprite collection, then
        // empties the shared bitmap cache.
        final MapLayer layer = MapLoader.getInstance(null).mainLayer;
        if (layer != null) {
            synchronized (layer.sprites) {
                layer.clearSprites();
            }
        }
        BitmapCache.getInstance().clear();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any open panels when the screen leaves the foreground.
        menuController.closePanels();
    }

    /**
     * Toggles the panels.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The menu key toggles the panels. Returning true keeps the framework's menu handling
        // going.
        menuController.togglePanels();
        return true;
    }

    @Override
    protected void onResume() {
        // Closes panels, reattaches the server and sets resumeCount back to 0 so the next tap can
        // open map info again.
        super.onResume();
        menuController.closePanels();
        server.attach();
        resumeCount = 0;
    }

    /**
     * Respond to touches.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // DOWN records both the origin, used for tap detection, and the last drag point, used for
        // panning. MOVE pans by the change since the last point, only while a render thread
        // exists. UP zeros the drag point, which the MOVE branch reads as no drag in progress.
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                worldView.dragOriginX = x;
                worldView.dragOriginY = y;
                worldView.dragStartX = x;
                worldView.dragStartY = y;
                worldView.selectTileAt(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (worldView.getRenderThread() != null) {
                    // Pan by the amount we dragged.
                    if (worldView.dragStartX != 0 && worldView.dragStartY != 0) {
                        worldView.offsetX += x - worldView.dragStartX;
                        worldView.offsetY += y - worldView.dragStartY;
                        worldView.dragStartX = x;
                        worldView.dragStartY = y;
                        worldView.clampOffset();
                    }
                    // See if we've dragged more than a small amount -- if so,
                    // then we're no longer planning to open the map info popup when this touch is lifted.
                    if (worldView.dragOriginX >= 0 && worldView.dragOriginY >= 0
                            && (Math.abs(x - worldView.dragOriginX) >= 10 || Math.abs(y - worldView.dragOriginY) >= 10)) {
                        // The -1000 origin fails the >= 0 check for the rest of this touch, and it
                        // also fails openMapInfoAt's 10-pixel test on lift. The radar is shown
                        // while dragging.
                        worldView.dragOriginX = -1000;
                        worldView.dragOriginY = -1000;
                        GridPoint point = worldView.selectTileAt(0, 0);
                        menuController.setRadarVisible(true);
                        if (point != null) {
                            menuController.setCurrentPosition(point.x, point.y);
                        }
                    }
                    // Update the tiles around the new center.
                    final GridPoint point = refreshCenterTile(false);
                    if (point != null) {
                        menuController.setCurrentPosition(point.x, point.y);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                worldView.dragStartX = 0;
                worldView.dragStartY = 0;
                // A short tap may open map info, and the radar is hidden either way.
                openMapInfoAt(x, y);
                menuController.setRadarVisible(false);
                break;
            default:
                break;
        }
        // Every touch wakes the render thread, and all touch events are consumed.
        worldView.wakeRenderThread();
        return true;
    }

    /**
     * Window gained focus: refresh the panel status and the radar.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // On regaining focus, updates the panel status and redraws the radar from the own world,
        // city list and markers.
        if (hasFocus) {
            menuController.refreshStatus();
            menuController.updateRadarPoints(settings.ownWorld, settings.cityList, settings.radarMarkers);
        }
    }
}
