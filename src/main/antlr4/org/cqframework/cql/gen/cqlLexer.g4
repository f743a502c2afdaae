/*
 * Lexer for CQL sources, written for this project from CQL's lexical
 * rules. Keywords lex as IDENTIFIER: StatementBoundaries compares their
 * text. The quoted kinds take their types from cqlLiterals.tokens, which
 * StatementBoundaries.literalTypes names; all other types follow them.
 */
lexer grammar cqlLexer;

options { tokenVocab = cqlLiterals; }

STRING: '\'' (ESC | ~['\\])* '\'';
QUOTEDIDENTIFIER: '"' (ESC | ~["\\])* '"';
DELIMITEDIDENTIFIER: '`' (ESC | ~[`\\])* '`';

DATETIME: '@' (DATE ('T' TIME? ZONE?)? | 'T' TIME);
IDENTIFIER: [A-Za-z_] [A-Za-z0-9_]*;
NUMBER: [0-9]+ ('.' [0-9]+)? 'L'?;
OPERATOR: [()[\]{},.:;+\-*/^&|=~<>] | '!=' | '!~' | '<=' | '>=' | '->';

WS: [ \t\r\n\f]+ -> channel(HIDDEN);
COMMENT: '/*' .*? '*/' -> channel(HIDDEN);
LINE_COMMENT: '//' ~[\r\n]* -> channel(HIDDEN);

fragment ESC: '\\' ([`'"\\/fnrt] | 'u' HEX HEX HEX HEX);
fragment HEX: [0-9a-fA-F];
fragment D2: [0-9] [0-9];
fragment DATE: D2 D2 ('-' D2 ('-' D2)?)?;
fragment TIME: D2 (':' D2 (':' D2 ('.' [0-9]+)?)?)?;
fragment ZONE: 'Z' | [+\-] D2 ':' D2;
