/**
 * A script variable: its name and int value. Saved games store the variables as name and value
 * pairs.
 */
public class RoleVar {
    /**
     * A new RoleVar has a null name and a value of 0 until both are set.
     */
    public String name;
    public int value;
}
