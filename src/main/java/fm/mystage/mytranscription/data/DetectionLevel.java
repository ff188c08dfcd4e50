/*
 * Four detection levels, each returning its number from 1 to 4 through getLevel.
 */
package fm.mystage.mytranscription.data;

public enum DetectionLevel {
    Level1(1),
    Level2(2),
    Level3(3),
    Level4(4);

    private int level;

    DetectionLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
