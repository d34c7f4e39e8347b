/*
 * Builds one Dagger object graph from IMModule on the first init call, injects static members, and
 * lets callers fetch instances from it; get returns null before init.
 */
package image;

import android.content.Context;

import com.alibaba.wukong.im.context.IMModule;

import dagger.ObjectGraph;

/**
 * for dagger injection
 */
public class ObjectGraphHolder {

    private static ObjectGraph graph;
    private static boolean sInit = false;

    public static void init(Context context) {
        if (!sInit) {
            graph = ObjectGraph.create(new IMModule(context));
            graph.injectStatics();
            sInit = true;
        }
    }

    public static <T> T get(Class<T> clz) {
        if (graph != null)
            return graph.get(clz);
        return null;
    }
}
