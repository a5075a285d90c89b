/*
 * Walks the player into pipes and doors and checks where each leads: pipe 25 to just past pipe 24
 * and back, and door 26 into sub-area 1 and back. goThrough presses down once the game has a
 * target node, then waits for the player to stand on the ground at the expected x.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DoorsTest {
    static void walkToDoorOrPipe(int type) {
        // data[1] is an x in pixels; dividing by 20 gives its column, which matches walkToColumn's
        // column * 20 + 10.
        Game.walkToColumn(Game.find(type).data[1] / 20);
    }

    // Down at a door or pipe, then the player is out at the given x.
    static void goThrough(java.util.function.IntSupplier x) {
        Game.waitFor("the door or pipe", () -> Game.game.targetNode != null);
        Game.tap(Game.DOWN);
        Game.waitFor("the way through", () -> Game.game.transitionState == 0 && Game.game.playing && Game.game.playerState == 0
                && Game.player()[1] == x.getAsInt() && Game.player()[2] == 26);
    }

    @Test
    void doorsLeadToTheSubAreaAndBackAndPipesToTheirOtherEnd() {
        PlayCanvas game = Game.start(Game.RIGHT_SOFT);
        Game.newGame(1);
        BufferNode pipe25 = Game.find(25);
        BufferNode pipe24 = Game.find(24);
        BufferNode door = Game.find(26);

        walkToDoorOrPipe(25);
        goThrough(() -> pipe24.data[1] + 20);
        goThrough(() -> pipe25.data[1] + 20);

        walkToDoorOrPipe(26);
        int coins = game.coins;
        // The check gives -1 until the area has switched, so it cannot pass in the old area.
        // find(26) runs on each check, so it gives the door of the area in play.
        goThrough(() -> game.currentArea == 1 ? Game.find(26).data[1] + 10 : -1);
        BufferNode areaDoor = Game.find(26);
        Game.walkTo(150);
        assertEquals(coins - 1, game.coins, "the coin in the sub-area counts");
        Game.walkTo(areaDoor.data[1] + 10);
        goThrough(() -> game.currentArea == 0 ? door.data[1] + 10 : -1);
    }
}
