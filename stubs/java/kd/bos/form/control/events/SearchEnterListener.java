// Stand-in for the host platform: listens to a search box: the entered text and the suggestions asked for while typing.
package kd.bos.form.control.events;

import java.util.List;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);

    default List<String> getSearchList(SearchEnterEvent evt) {
        return null;
    }
}
