/**
 * Declares constant tables as interface fields, so any class that implements the interface can use
 * them by bare name. channelMap has sixteen byte entries from 0 to 5. levels, priorities, order,
 * sizes and offsets have eight entries each, and order holds each index 0 to 7 once. frames has
 * thirteen rows of six, hitBoxes six rows of eight, and deltas ten pairs. Nothing here is computed
 * at run time.
 */
public interface GameConfig
{
    public static final byte[] channelMap = {0, 3, 0, 3, 2, 5, 2, 5, 0, 3, 1, 4, 1, 4, 1, 4};
    public static final int[] levels = {2, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] priorities = {2, 2, 4, 4, 2, 7, 7, 7};
    public static final int[][] frames = {{6, 270, 201, 100, 36, 8}, {6, 65, 195, 200, 36, 8}, {6, 293, 125, 100, 26, 8}, {6, 65, 90, 200, 36, 8}, {6, 140, 95, 100, 36, 8}, {3, 320, 265, 130, 26, 8}, {3, 320, 278, 120, 20, 8}, {6, 65, 195, 200, 36, 8}, {6, 65, 207, 200, 36, 8}, {6, 67, 69, 120, 29, 3}, {6, 105, 192, 120, 36, 8}, {3, 320, 142, 130, 36, 8}, {6, 100, 100, 100, 26, 8}};
    public static final int[] order = {7, 5, 6, 0, 4, 3, 1, 2};
    public static final int[] sizes = {321, 321, 321, 321, 321, 321, 321, 321};
    public static final int[] offsets = {93, 200, 110, 200, 90, 205, 90, 205};
    public static final int[] bounds = {231, 156, 50, 70};
    public static final int[] heights = {700, 485, 485, 485, 485, 485};
    public static final int[] rect = {20, 30, 600, 300};
    public static final int[][] hitBoxes = {{10, 295, 20, 603, 324, 0, 0, 580}, {80, 295, 20, 603, 324, 20, 359, 500}, {10, 295, 20, 526, 324, 601, 359, 480}, {10, 295, 20, 526, 324, 581, 359, 480}, {10, 295, 20, 526, 324, 583, 359, 480}, {10, 295, 20, 486, 324, 583, 359, 469}};
    public static final int[] margins = {20, 60};
    public static final int[][] deltas = {{-2, -39}, {-2, 41}, {49, -1}, {-48, -1}, {57, -60}, {-56, -60}, {0, -62}, {-50, -2}, {0, 48}, {50, -2}};
}
