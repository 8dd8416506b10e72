package app.ledger;

public final class LevelInfo {
    public final int index;
    public final int level;
    public final String label;
    public final String code;
    public final String title;
    public final FieldSpec[] rows;

    /**
     * index is 1-based: index 1 takes moduleTitles[0], and 0 or a value past the array throws.
     */
    public LevelInfo(int index, int level, String code, String title, FieldSpec[] rows) {
        this.index = index;
        this.level = level;
        this.label = ModuleRegistry.moduleTitles[index - 1];
        this.code = code;
        this.title = title;
        this.rows = rows;
    }

    /**
     * For example, index 3 gives "m3".
     */
    public final String keyName() {
        return "m" + index;
    }
}
