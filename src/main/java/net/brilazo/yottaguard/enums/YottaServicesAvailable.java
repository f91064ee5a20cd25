package net.brilazo.yottaguard.enums;

public enum YottaServicesAvailable {
    //the list of services defined as enumerator
    YOTTA_INSPECTION(0, "Inspections"), YOTTA_WORKORDER(1, "Work Orders"),
    /**
     * The two work order services share one display name but keep distinct indices.
     */
    YOTTA_TEMPLATEWORKORDER(2, "Work Orders"), YOTTA_PROJECTS(3, "Project Work Orders"),
    YOTTA_PROJECTINSPECTIONS(4, "Project Inspections");


    //the index of the enumerator
    final private int serviceIndex;
    //the name of the enum
    final private String name;


    //the constructor for the enum
    YottaServicesAvailable(int serviceIndex, String name) {
        this.serviceIndex = serviceIndex;
        this.name = name;
    }

    /**
     * Get Index of the enumerator
     *
     * @return index
     */
    public int getIndex() {
        return serviceIndex;
    }


    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getStringId() {
        // Returns the display name itself, not a resource id, despite the method name.
        return name;
    }


}
