/**
 * Stand-in for the bonus buildings' mini games, which are not part of this program: a game ends as
 * soon as it starts.
 */
final class MiniGame {
    static void play(int game) {
    }
}
