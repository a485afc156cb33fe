// Stand-in for happy-dns 0.2.x (com.qiniu.android.dns): one way to resolve a name.
package com.qiniu.android.dns;

import java.io.IOException;

public interface IResolver {
    Record[] resolve(Domain domain, NetworkInfo info) throws IOException;
}
