import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ItemsTest {
    // Taps fire at the chest that the player is opening until the condition holds or a message box comes up.
    static void tapFireUntil(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        // Tapping stops at a message box, because opening the last chest ends the level.
        while (!condition.getAsBoolean() && !Game.game.introRunning) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Game.tap(Game.FIRE);
        }
    }

    @Test
    void coinsLivesItemsAndChests() {
        PlayCanvas game = Game.start(Game.RIGHT_SOFT);
        Game.newGame(1);
        Game.walkTo(100);
        // The level starts with 7 coins and chests to take.
        assertEquals(5, game.coins, "two coins taken");
        assertEquals("5", game.coinsText);
        // The first type-23 node is at x 460, column 23.
        assertEquals(23 * 20, Game.find(23).data[1], "only the coin on the platform is left");
        // A new game starts with 1 life.
        assertEquals(1, game.lives);
        Game.walkTo(150);
        assertEquals(2, game.lives, "an extra life");
        // A taken extra life leaves the actor list.
        assertNull(Game.find(17));

        Game.walkTo(300);
        assertEquals(3, game.equippedCount, "three items at the most");
        assertArrayEquals(new int[] {0, 1, 2}, game.heldItems);
        java.util.List<Integer> left = new java.util.ArrayList<>();
        for (BufferNode node = game.actorList.next; node != null; node = node.next) {
            if (node.data[0] == 18) {
                // Slot 12 is the item's number.
                left.add(node.data[12]);
            }
        }
        assertEquals(java.util.List.of(1, 4, 3), left, "items 3 and 4 stay on the ground, beside the one on the far platform");

        Game.tap(Game.FIRE);
        Game.waitFor("the throw", () -> game.equippedCount == 2);
        int[] shot = game.projectiles[0];
        assertEquals(1, shot[0]);
        assertEquals(144, shot[12], "the last item picked up flies");
        int shotX = shot[1];
        // The item has flown 30 px, or it is gone (type below 0).
        Game.waitFor("the item to fly", () -> shot[1] >= shotX + 30 || shot[0] < 0);

        // Fire at a chest starts opening it; fast tapping fills its bar until it opens.
        BufferNode chest = Game.find(5);
        Game.walkTo(chest.data[1]);
        // Standing at the chest makes it the pickup target.
        assertSame(chest, game.pickupTarget);
        Game.tap(Game.FIRE);
        // The type is -1 while opening and returns to 5 when done.
        assertEquals(-1, chest.data[0], "the chest is being opened");
        tapFireUntil("the chest to open", () -> chest.data[5] == 1);
        Game.waitFor("the chest", () -> chest.data[0] == 5);
        // An opened chest counts as one thing to take: 5 becomes 4.
        assertEquals(4, game.coins);

        // When the tapping stops, the bar drains and the chest stays shut.
        BufferNode next = Game.find(6);
        Game.walkTo(next.data[1]);
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        // Slot 6 is the fill, and slot 5 is 1 once opened.
        Game.waitFor("some fill", () -> next.data[6] > 0);
        Game.waitFor("the bar to drain", () -> next.data[6] == 0);
        assertEquals(0, next.data[5]);
        assertEquals(4, game.coins);

        // No more than three lives: the extra life stays on the ground.
        Game.pauseMenu(3);
        Game.waitForPlay();
        // Set after the restart, which resets lives to 1.
        game.lives = 3;
        Game.walkTo(150);
        assertEquals(3, game.lives);
        assertNotNull(Game.find(17));
    }
}
