// Stand-in for the host's workflow message.
package kd.bos.workflow.engine.msg.info;

public class MessageInfo {

    private Long id;
    private String content;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "MessageInfo{id=" + id + ", content=" + content + "}";
    }
}
