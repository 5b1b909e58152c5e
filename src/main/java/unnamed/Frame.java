package unnamed;

/**
 * A data frame: an id, flags and its boxes, stored as four shorts per box.
 */
public final class Frame
{
    public short id;
    public byte flags;
    /**
     * Four shorts per box; the first may be remapped at load.
     */
    public short[] boxes;

}
