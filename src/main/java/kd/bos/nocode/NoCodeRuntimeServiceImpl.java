/*
 * Evaluates designer expressions by tokenising the text once and then parsing and computing in a
 * single recursive-descent pass. Precedence runs from `or`, `and`, `not` and one comparison
 * through `+ -` and `* /` to unary minus and primaries. Each call builds a fresh evaluator, so
 * token list and position are never shared. `checkExpression` performs a full evaluation, so
 * variables are read and functions called even when only checking. Numbers are BigDecimal, texts
 * are Strings, logic values are Booleans, and variables return whatever the context gives.
 */
package kd.bos.nocode;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionType;
import kd.bos.nocode.express.NoCodeExpCtx;
import kd.bos.nocode.utils.FuncUtil;

/**
 * <pre>
 * 无代码运行时服务：计算设计器写的表达式。支持数字、'文本'或"文本"、true/false/null、${变量}、
 * + - * /(文本相加为拼接)、= == <> != < <= > >=、and or not、括号，以及 {@link FuncUtil} 函数目录中的函数
 * </pre>
 */
public class NoCodeRuntimeServiceImpl implements NoCodeRuntimeService {

    /**
     * The resource project under which every error text of this class is loaded.
     */
    private static final String PROJECT = "bos-nocode-formplugin";
    /**
     * Group 1 is one token after optional blanks. Variables, numbers, both quote styles and
     * identifiers (which may contain dots) are tried before operators. Two-character operators
     * come before one-character ones, so `a<=b` yields `<=`, not `<` then `=`. Numbers carry no
     * sign: `-3` is the tokens `-` and `3`.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\$\\{[^{}]*\\}|\\d+(\\.\\d+)?|'[^']*'|\"[^\"]*\"|[A-Za-z_][A-Za-z0-9_.]*"
            + "|<=|>=|<>|!=|==|[-+*/()=<>,])");

    @Override
    public String checkExpression(NoCodeExpCtx expCtx) {
        try {
            // The value is discarded; success means only that evaluation raised no exception.
            getExpressionValue(expCtx);
            return null;
        } catch (RuntimeException e) {
            return ResManager.loadKDString("表达式错误：%s", "NoCodeRuntimeServiceImpl_0", PROJECT, e.getMessage());
        }
    }

    @Override
    public Object getExpressionValue(NoCodeExpCtx expCtx) {
        return new Evaluator(expCtx).evaluate();
    }

    private static final class Evaluator {

        private final NoCodeExpCtx expCtx;
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Evaluator(NoCodeExpCtx expCtx) {
            this.expCtx = expCtx;
            // A null expression is treated as empty, which `evaluate` rejects.
            String expression = Objects.toString(expCtx.getExpression(), "");
            Matcher matcher = TOKEN.matcher(expression);
            int end = 0;
            // `lookingAt` is anchored at the region start, so tokenising stops at the first
            // character that cannot begin a token.
            while (matcher.lookingAt()) {
                tokens.add(matcher.group(1));
                end = matcher.end();
                matcher.region(end, expression.length());
            }
            // Anything left apart from blanks is rejected, e.g. `1 + #` stops at `#`, and an
            // unclosed quote such as `'abc` stops at the quote.
            if (!expression.substring(end).trim().isEmpty()) {
                throw error("无法识别“%s”", "NoCodeRuntimeServiceImpl_1", expression.substring(end).trim());
            }
        }

        Object evaluate() {
            if (tokens.isEmpty()) {
                throw error("表达式为空", "NoCodeRuntimeServiceImpl_2");
            }
            Object value = or();
            // A complete expression followed by more tokens is an error, e.g. `1 2` reports the
            // `2`.
            if (pos < tokens.size()) {
                throw error("多余的“%s”", "NoCodeRuntimeServiceImpl_3", tokens.get(pos));
            }
            return value;
        }

        private Object or() {
            Object value = and();
            // Both operands are evaluated before combining, with no short-circuit, so a function
            // on the right runs even when the left is true; both must be Booleans.
            while (accept("or")) {
                boolean left = toBool(value);
                boolean right = toBool(and());
                value = left || right;
            }
            return value;
        }

        private Object and() {
            Object value = not();
            while (accept("and")) {
                boolean left = toBool(value);
                boolean right = toBool(not());
                value = left && right;
            }
            return value;
        }

        private Object not() {
            // `not` binds looser than comparison: `not 1 = 2` is `not (1 = 2)`, which is true.
            return accept("not") ? !toBool(not()) : compare();
        }

        private Object compare() {
            Object left = add();
            // At most one comparison is taken. In `1 < 2 < 3` the second `<` is left over and
            // `evaluate` reports it.
            for (String op : new String[]{"<=", ">=", "<>", "!=", "==", "=", "<", ">"}) {
                if (accept(op)) {
                    Object right = add();
                    int cmp = compare(left, right);
                    switch (op) {
                        case "<=":
                            return cmp <= 0;
                        case ">=":
                            return cmp >= 0;
                        case "<":
                            return cmp < 0;
                        case ">":
                            return cmp > 0;
                        case "<>":
                        case "!=":
                            return cmp != 0;
                        // Covers both `=` and `==`.
                        default:
                            return cmp == 0;
                    }
                }
            }
            return left;
        }

        private Object add() {
            Object value = multiply();
            while (true) {
                if (accept("+")) {
                    Object right = multiply();
                    // If either side is a String the operands are concatenated, with null as empty
                    // text; otherwise both are added as numbers. So `'a' + 1` gives "a1", `1 + 2`
                    // gives 3, and a variable holding the text "5" plus 1 gives "51".
                    value = value instanceof String || right instanceof String
                            ? Objects.toString(value, "") + Objects.toString(right, "") : toNumber(value).add(toNumber(right));
                } else if (accept("-")) {
                    // Subtraction is always numeric.
                    value = toNumber(value).subtract(toNumber(multiply()));
                } else {
                    return value;
                }
            }
        }

        private Object multiply() {
            Object value = unary();
            while (true) {
                if (accept("*")) {
                    value = toNumber(value).multiply(toNumber(unary()));
                } else if (accept("/")) {
                    BigDecimal divisor = toNumber(unary());
                    // `signum` catches every zero, including `0.00`, before dividing.
                    if (divisor.signum() == 0) {
                        throw error("除数为零", "NoCodeRuntimeServiceImpl_4");
                    }
                    // DECIMAL64 keeps 16 significant digits, so `1 / 3` gives 0.3333333333333333
                    // instead of throwing for a non-terminating quotient.
                    value = toNumber(value).divide(divisor, MathContext.DECIMAL64);
                } else {
                    return value;
                }
            }
        }

        private Object unary() {
            // Recursive, so `--1` is 1; the operand must convert to a number.
            return accept("-") ? toNumber(unary()).negate() : primary();
        }

        private Object primary() {
            if (pos >= tokens.size()) {
                throw error("表达式不完整", "NoCodeRuntimeServiceImpl_5");
            }
            String token = tokens.get(pos++);
            // The regex never yields an empty token, so the first character always exists.
            char first = token.charAt(0);
            if (Character.isDigit(first)) {
                // The literal keeps its written scale, e.g. `0.10` has scale 2.
                return new BigDecimal(token);
            }
            if (first == '\'' || first == '"') {
                // Quotes are stripped with no escape handling, so a text cannot contain its own
                // quote character.
                return token.substring(1, token.length() - 1);
            }
            if (token.startsWith("${")) {
                // The name between `${` and `}` goes to the context unchanged and its value is
                // returned as is, null included.
                return expCtx.getVarValue(token.substring(2, token.length() - 1));
            }
            if ("(".equals(token)) {
                Object value = or();
                expect(")");
                return value;
            }
            if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
                // `Boolean.valueOf` ignores case, matching the case-insensitive test above.
                return Boolean.valueOf(token);
            }
            if ("null".equalsIgnoreCase(token)) {
                return null;
            }
            // Any other identifier, dotted ones included, is a function name and must be followed
            // by `(`.
            if (Character.isLetter(first) || first == '_') {
                return call(token);
            }
            // Here only a misplaced `)`, `,` or an operator token can arrive.
            throw error("多余的“%s”", "NoCodeRuntimeServiceImpl_3", token);
        }

        /**
         * Arguments are evaluated left to right before the name is looked up, so an error in an
         * argument is reported before an unknown function.
         */
        private Object call(String name) {
            expect("(");
            List<Object> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(or());
                } while (accept(","));
                expect(")");
            }
            // The catalogue match ignores case and takes the first entry.
            FunctionType functionType = FuncUtil.getNoCodeFunctionType().getFunctionTypes().stream()
                    .filter(f -> f.getId().equalsIgnoreCase(name)).findFirst().orElseThrow(() -> error("未知的函数%s", "NoCodeRuntimeServiceImpl_6", name));
            // A registered instance under the catalogue id is preferred; otherwise a new instance
            // of the run class is created on every call.
            BOSUDFunction function = FunctionManage.get().getFuncMap().get(functionType.getId());
            if (function == null) {
                function = (BOSUDFunction) TypesContainer.createInstance(functionType.getRunClass());
            }
            return function.call(args.toArray());
        }

        private boolean accept(String token) {
            // Keywords and operators match ignoring case, so `AND` and `Or` work.
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw error("缺少“%s”", "NoCodeRuntimeServiceImpl_7", token);
            }
        }

        private int compare(Object left, Object right) {
            // If either side is a Number the comparison is numeric, so `'10' = 10` is true. A null
            // against a number fails, since "null" is not a number.
            if (left instanceof Number || right instanceof Number) {
                return toNumber(left).compareTo(toNumber(right));
            }
            if (left instanceof Boolean || right instanceof Boolean) {
                // Logic values are compared only for equality: 0 when equal, 1 otherwise.
                return Objects.equals(left, right) ? 0 : 1;
            }
            // Otherwise the two are compared as text with null as "", e.g. `'abc' < 'abd'`.
            return Objects.toString(left, "").compareTo(Objects.toString(right, ""));
        }

        private BigDecimal toNumber(Object value) {
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            try {
                // Other values go through their text form, e.g. Integer 5 becomes 5 and the text "
                // 7 " becomes 7; null becomes "null" and is rejected.
                return new BigDecimal(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                throw error("“%s”不是数字", "NoCodeRuntimeServiceImpl_8", value);
            }
        }

        private boolean toBool(Object value) {
            // Null and non-Boolean values, including the texts "true" and "false", are rejected.
            if (!(value instanceof Boolean)) {
                throw error("“%s”不是逻辑值", "NoCodeRuntimeServiceImpl_9", value);
            }
            return (Boolean) value;
        }

        /**
         * Returns rather than throws, so callers write `throw error(...)` and `orElseThrow` can
         * take it as a supplier.
         */
        private static IllegalArgumentException error(String text, String resourceId, Object... args) {
            return new IllegalArgumentException(ResManager.loadKDString(text, resourceId, PROJECT, args));
        }
    }
}
