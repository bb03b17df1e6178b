// Stand-in for camlib's CamProperties, a type Ipcamera names; nothing reads its members.
package com.solbevex.camlib;

import java.io.Serializable;

public class CamProperties implements Serializable {
}
