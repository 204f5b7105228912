package com.valroto.android.foxadhd.data.json;

import java.util.ArrayList;

// uses StandardizedDataSerial
public class StandardizedDataSerialList extends ArrayList<StandardizedDataSerial> {
}
