/*
 * Holds a list of data streams under a name that is always "data".
 */
package galralio;

import java.util.List;

public class DataSet {
    public final List<DataStream> dataSeries;
    public final String name = "data";

    public DataSet(List<DataStream> dataSeries) {
        this.dataSeries = dataSeries;
    }
}
