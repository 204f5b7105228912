package com.valroto.android.foxadhd.data.json;

import java.util.ArrayList;

// uses StandardizedDataItem

public class StandardizedDataList extends ArrayList<StandardizedDataItem> {
}
