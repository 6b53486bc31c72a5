package jq;

// The final-score screen GameScreen.paintScoreTable checks for. Nothing in this code shows it;
// finalScore is the score of the last level played, which the name entry submits.
public final class ScoreScreen extends GameView {

    /**
     * Set by GameView when a level ends; ActionThread sends it as score with every command.
     */
    public static int finalScore;
}
