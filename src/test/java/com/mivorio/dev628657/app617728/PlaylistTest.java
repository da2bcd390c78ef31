/*
 * Builds playlists directly and checks how advance and previous compute the next index under each
 * repeat mode and in shuffle order, how matches compares ids and URIs, and how an Expander turns a
 * remote PLS entry into tracks fetched from a local HttpServer. playlist makes a Playlist with the
 * given id and one AudioItem per URI, each with only its URI set.
 */
package com.mivorio.dev628657.app617728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * Playlist rules: play order by repeat and shuffle mode, matching, and expanding a remote list.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, String... uris) {
        Playlist.Builder builder = new Playlist.Builder(TestHost.app());
        builder.id = id;
        builder.items = new ArrayList<>();
        for (String uri : uris) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri;
            builder.items.add(item.build());
        }
        return builder.build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist playlist = playlist("A/p", "a", "b", "c");
        // With the default repeat mode, previous at the first track stays at 0.
        assertEquals(0, playlist.previous());
        playlist.setCurrentIndex(2);
        // At the last track, the end of that track gives -1 and leaves the current index at 2,
        // while a manual advance wraps to 0.
        assertEquals(-1, playlist.advance(Playlist.Trigger.END_OF_TRACK));
        assertEquals(2, playlist.currentIndex());
        assertEquals(0, playlist.advance(Playlist.Trigger.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track 0 at the end of a track, yet a manual advance still
        // moves on, to 1.
        assertEquals(0, playlist.advance(Playlist.Trigger.END_OF_TRACK));
        assertEquals(1, playlist.advance(Playlist.Trigger.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(0);
        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and the end of track 2 goes back
        // to 0.
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.advance(Playlist.Trigger.END_OF_TRACK));
    }

    @Test
    public void shuffleModePlaysInShuffledOrder() {
        Playlist playlist = playlist("A/p", "a", "b", "c", "d");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        ArrayList<AudioItem> order = playlist.shuffledItems;
        // Playing starts at the item that is first in the shuffled order; the indexes returned are
        // positions in items, not in shuffledItems.
        playlist.setCurrentIndex(playlist.items.indexOf(order.get(0)));
        for (int i = 1; i < order.size(); ++i) {
            // Each manual advance must land on the next shuffled item, compared by identity.
            assertSame(order.get(i), playlist.itemAt(playlist.advance(Playlist.Trigger.MANUAL)));
        }
        // After the loop the current item is shuffled item 3, so previous steps back to shuffled
        // item 2.
        assertSame(order.get(2), playlist.itemAt(playlist.previous()));
    }

    @Test
    public void matchesNeedsIdAndUrisInOrder() {
        Playlist playlist = playlist("A/p", "a", "b");
        // The match holds despite a trailing slash and a change of letter case in the URIs.
        assertTrue(playlist.matches(playlist("A/p", "a/", "B")));
        assertFalse(playlist.matches(playlist("A/q", "a", "b")));
        assertFalse(playlist.matches(playlist("A/p", "b", "a")));
        // An index past the end gives null rather than an exception.
        assertNull(playlist.itemAt(2));
    }

    @Test
    public void expandsRemotePlsUnlessCancelled() throws IOException {
        // A one-element array lets the handler see an Expander that is assigned after the handler
        // is created.
        final Playlist.Expander[] cancelling = new Playlist.Expander[1];
        // Port 0 makes the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (cancelling[0] != null) {
                    // Cancelling inside the request means the second expand is cancelled while its
                    // fetch is under way.
                    cancelling[0].cancel();
                }
                // A PLS list of two entries: a.wav titled One, and an http stream whose Length is
                // -1.
                byte[] body = ("[playlist]\nFile1=a.wav\nTitle1=One\nFile2=http://127.0.0.1:1/live\nLength2=-1\n"
                        + "NumberOfEntries=2\n").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            String[] files = {"b.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/list.pls"};
            String[] texts = {"B", "List"};
            String[] types = {"TRACK", "PLAYLIST"};
            // The local b.wav plus the two entries of the remote list gives three items, with the
            // fetched entries at 1 and 2.
            Playlist playlist = new Playlist.Expander("A/p", null).expand(files, texts, texts, types).getResult();
            assertEquals(3, playlist.size());
            assertEquals("One", playlist.itemAt(1).title);
            // The relative name a.wav taken from the remote list is still treated as an asset.
            assertTrue(playlist.itemAt(1).isAsset());
            assertTrue(playlist.itemAt(2).type.isLiveStream());

            cancelling[0] = new Playlist.Expander("A/p", null);
            // A cancelled expansion yields no playlist at all, not a partial one.
            assertNull(cancelling[0].expand(files, texts, texts, types).getResult());
            assertTrue(cancelling[0].isCancelled());
        } finally {
            // stop(0) shuts the server down without waiting for exchanges still open.
            server.stop(0);
        }
    }
}
